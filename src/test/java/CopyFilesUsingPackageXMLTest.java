/*
 * Runs the Ant build in example/build.xml as a real project and checks what lands in a fresh
 * temporary destUrl, with -D style user properties swapping in other inputs. Separate tests load
 * the describe log directly through ApplicationLiterals and check how its entries are indexed. Two
 * helpers share the dest field: runExample sets it on each call, and packageDir writes a
 * package.xml for the build to read.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the task as Ant does, through example/build.xml and its sample, into a temporary destUrl.
 */
public class CopyFilesUsingPackageXMLTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dest;

	/** Runs the example build into a new destUrl, with the given name/value pairs as -D properties. */
	private void runExample(String... properties) throws IOException {
		// Each call makes a new temp folder, so a second run in one test never sees the first
		// run's output.
		dest = new File(tmp.newFolder(), "deploy");
		Project project = new Project();
		project.setUserProperty("destUrl", dest.getAbsolutePath());
		// Arguments are read as name/value pairs, so ("packageXmlDir", pkg) sets one property. An
		// odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < properties.length; i += 2) {
			project.setUserProperty(properties[i], properties[i + 1]);
		}
		project.init();
		// Surefire passes its own basedir as a system property, which init() copies in.
		project.setBasedir("example");
		// User properties are set before the build file is parsed, so the build file's own values
		// for the same names do not replace them.
		ProjectHelper.configureProject(project, new File("example/build.xml"));
		project.executeTarget(project.getDefaultTarget());
	}

	/** Writes a package.xml under a new packageXmlDir and returns that folder. */
	private String packageDir(String packageXml) throws IOException {
		File dir = new File(tmp.newFolder(), "deploycodepkg");
		dir.mkdir();
		Files.write(new File(dir, "package.xml").toPath(), packageXml.getBytes());
		// The parent is returned, meaning the folder that holds deploycodepkg, to be passed as
		// packageXmlDir.
		return dir.getParent();
	}

	@Test
	public void laysOutDeployFolderFromPackageXml() throws IOException {
		runExample();
		assertTrue(new File(dest, "package.xml").isFile());
		assertTrue(new File(dest, "classes/Hello.cls").isFile());
		assertTrue(new File(dest, "classes/Hello.cls-meta.xml").isFile());
		assertFalse(new File(dest, "classes/Missing.cls").exists());
		assertTrue(new File(dest, "documents/Docs/notes.txt").isFile());
		assertTrue(new File(dest, "documents/Docs/notes.txt-meta.xml").isFile());
		assertTrue(new File(dest, "reports/Sales").isDirectory());
		assertTrue(new File(dest, "reports/Sales-meta.xml").isFile());
		assertTrue(new File(dest, "reports/Sales/Q1.report").isFile());
	}

	@Test
	public void destructiveChangesLaidOutUnderPostNameWhenPresent() throws IOException {
		runExample();
		File post = new File(dest, "destructiveChangesPost.xml");
		assertArrayEquals(Files.readAllBytes(new File("example/pkg/removecodepkg/destructiveChanges.xml").toPath()),
				Files.readAllBytes(post.toPath()));

		// Pointing the removal folder at a path that does not exist should still build the package
		// but leave out the post-destructive file.
		runExample("sf.removecodepkg.fld.name", "nosuchfolder");
		assertTrue(new File(dest, "package.xml").isFile());
		assertFalse(new File(dest, "destructiveChangesPost.xml").exists());
	}

	@Test
	public void describeLogIndexedByKeyField() {
		ApplicationLiterals literals = new ApplicationLiterals("example/lib/describe.log");
		Describe apexClass = literals.getDescribeDataByKey("XMLName").get("ApexClass");
		assertEquals("classes", apexClass.DirName);
		assertEquals("cls", apexClass.Suffix);
		assertTrue(apexClass.HasMetaFile);
		assertFalse(apexClass.InFolder);
		assertTrue(literals.getDescribeDataByKey("DirName").get("reports").InFolder);
		Map<String, Describe> bySuffix = literals.getDescribeDataByKey("Suffix");
		// An entry with no Suffix is indexed under the four-letter string "null", not under a null
		// key.
		assertEquals("Document", bySuffix.get("null").XMLName);
		assertNull(bySuffix.get("xml").XMLName);
		// The log yields four distinct Suffix keys, so any entries that share a suffix collapse
		// into one.
		assertEquals(4, bySuffix.size());
	}

	@Test
	public void badPackageXmlFailsBeforeDestIsTouched() throws IOException {
		// One input is truncated XML. The other is well formed but declares an inline DOCTYPE
		// entity for the type name.
		String[] bad = { "<Package><types>",
				"<?xml version=\"1.0\"?><!DOCTYPE Package [<!ENTITY x \"ApexClass\">]>"
						+ "<Package><types><members>Hello</members><name>&x;</name></types></Package>" };
		for (String packageXml : bad) {
			String pkg = packageDir(packageXml);
			try {
				runExample("packageXmlDir", pkg);
				fail("expected BuildException for " + packageXml);
			} catch (BuildException expected) {
				// The failure must come before anything is written, so dest holds no entries.
				assertEquals(0, dest.list().length);
			}
		}
	}

	@Test(expected = BuildException.class)
	public void typeMissingFromDescribeLogFailsBuild() throws IOException {
		runExample("packageXmlDir", packageDir(
				"<Package><types><members>Hello</members><name>CustomObject</name></types></Package>"));
	}

	@Test
	public void describeEntryWithoutInFolderIsDropped() throws IOException {
		File log = tmp.newFile("describe.log");
		// The ApexPage block has no InFolder line, while the ApexClass block is complete.
		Files.write(log.toPath(), ("XMLName: ApexPage\nDirName: pages\nSuffix: page\nHasMetaFile: true\n"
				+ "XMLName: ApexClass\nDirName: classes\nSuffix: cls\nHasMetaFile: true\nInFolder: false\n").getBytes());
		Map<String, Describe> byXmlName = new ApplicationLiterals(log.getPath()).getDescribeDataByKey("XMLName");
		assertFalse(byXmlName.containsKey("ApexPage"));
		assertEquals("classes", byXmlName.get("ApexClass").DirName);
	}
}
