package jeus.scf;

public class SCFProperties {
    /** The group id from system property jeus.scf.groupId; null when it is not set. */
    public static final String GROUP_ID_FOR_SCF = System.getProperty("jeus.scf.groupId");
}
