package jeus.security.base;

/** A security domain; applications that name none run in the default one. */
public class Domain {
    public static final String DEFAULT_APPLICATION_DOMAIN_NAME = "DEFAULT_APPLICATION_DOMAIN";
}
