package jeus.servlet.property;

/** The web engine's own settings; each defaults to its system property. */
public class ContainerProperties {
    /** JSP servlets kept loaded at most; 0: no limit. */
    public Property MAX_JSPCOUNT = new Property(Integer.getInteger("jeus.servlet.jsp.maxJspCount", 0));
}
