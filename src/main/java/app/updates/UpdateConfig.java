package app.updates;

/**
 * What the update server is told about this installation.
 */
public class UpdateConfig {
    public String packageName;
    public int versionCode;
    public long buildTime;
    public int sdkVersion;
    public String language;
    public String manufacturer;
    public String model;
    public String guid;
    public long firstUsedTime;

    public void setPackageName(String packageName) { this.packageName = packageName; }
    public void setVersionCode(int versionCode) { this.versionCode = versionCode; }
    public void setBuildTime(long buildTime) { this.buildTime = buildTime; }
    public void setSdkVersion(int sdkVersion) { this.sdkVersion = sdkVersion; }
    public void setLanguage(String language) { this.language = language; }
    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
    public void setModel(String model) { this.model = model; }
    public void setGuid(String guid) { this.guid = guid; }
    public void setFirstUsedTime(long firstUsedTime) { this.firstUsedTime = firstUsedTime; }
}
