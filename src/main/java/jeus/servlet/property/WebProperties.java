package jeus.servlet.property;

/** The web engine's settings that a context may override; each defaults to its system property. */
public class WebProperties {
    public Property ALLOW_CONTENT_LENGTH_AND_TRANSFER_ENCODING_SIMULTANEOUSLY =
            new Property(Boolean.getBoolean("jeus.servlet.allowContentLengthAndTransferEncodingSimultaneously"));
    /** Order of the WEB-INF/lib jars on the class path: name_asc, name_dsc, time_asc, time_dsc; unset: as listed. */
    public Property SORT_JAR_FILES_IN_WEBINF_LIB = new Property(System.getProperty("jeus.servlet.sortJarFilesInWebinfLib"));
    /** Child-first class loading (the module's classes before the server's). */
    public Property SERVLET23_CLASSLOADER_MODEL = new Property(Boolean.getBoolean("jeus.servlet.servlet23ClassloaderModel"));
    /** Directories under WEB-INF (';'-separated) whose TLDs are not read. */
    public Property SCAN_TLD_LISTENER_EXCEPT_DIRECTORY = new Property(System.getProperty("jeus.servlet.scanTldListenerExceptDirectory", ""));
    /** Read no TLD under WEB-INF. */
    public Property SCAN_TLD_EXCEPT_WEBINF = new Property(Boolean.getBoolean("jeus.servlet.scanTldExceptWebinf"));
}
