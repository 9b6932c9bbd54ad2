package jeus.server.config;

/** Told by the configuration manager when the element at its query changes on activate. */
public interface Observer {
    /** The query path of the watched element (see Utils.read). */
    String getQuery();

    /** @param oldValue the element in the running configuration, null when it is created
     *  @param newValue the element in the activated configuration, null when it is deleted */
    void update(Observable observable, Object oldValue, Object newValue);
}
