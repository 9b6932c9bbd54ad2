package jeus.deploy.deployer.description;

/** A library that an application depends on; a null version means any. */
public class LibraryVersionInfo {
    private final String libraryId;
    private final String version;

    public LibraryVersionInfo(String libraryId, String version) {
        this.libraryId = libraryId;
        this.version = version;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public String getVersion() {
        return version;
    }
}
