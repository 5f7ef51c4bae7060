/**
 * One entry of the describe log: a metadata type, its directory, file suffix and whether its members
 * have meta files or live in folders.
 */
public class Describe {
	/**
	 * Field names match the keys in the describe log and the names passed to getDescribeDataByKey.
	 */
	public String XMLName;
	public String DirName;
	public String Suffix;
	public boolean HasMetaFile;
	public boolean InFolder;

	public Describe() {
	}

	public Describe(String XMLName, String DirName, String Suffix, boolean HasMetaFile, boolean InFolder) {
		this.XMLName = XMLName;
		this.DirName = DirName;
		this.Suffix = Suffix;
		this.HasMetaFile = HasMetaFile;
		this.InFolder = InFolder;
	}
}
