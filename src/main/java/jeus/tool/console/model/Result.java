package jeus.tool.console.model;

import java.io.Serializable;

/** What a command returns to the console: its data (a list of tables) and the template that prints it. */
public class Result implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object data;
    private String template;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
