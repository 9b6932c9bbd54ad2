/*
 * Collects what a configuration command did and turns it into a Result holding one table for the
 * TableTemplate. It gathers the action, the configuration name, the current values and the names
 * of commands that show them. A SHOW action gives a name/value table titled with the configuration
 * name. Any other action gives only a title message built from the action and the name.
 */
package jeus.tool.console.command.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_Console;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;
import jeus.tool.console.template.TableTemplate;

/** What a configuration command did, turned into the console's Result. */
public class ConfigurationResultWrapper {
    private Action action;
    private String configName;
    private Map<String, Object> currentConfigs;
    private final List<String> showCommands = new ArrayList<>();

    /**
     * configName stays null here until setConfigName is called.
     */
    public ConfigurationResultWrapper(DynamicConfigurationCommand command) {
    }

    public ConfigurationResultWrapper(DynamicConfigurationCommand command, String configName) {
        this.configName = configName;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    /** The map is kept, not copied: callers fill it afterwards. */
    public void setCurrentConfigs(Map<String, Object> currentConfigs) {
        this.currentConfigs = currentConfigs;
    }

    public void addShowCommand(String commandName) {
        showCommands.add(commandName);
    }

    public Result toResult() {
        TabularData table = new TabularData();
        if (action == Action.SHOW) {
            table.setTitle(configName);
            table.setDisplayNames(new String[] {ConsoleMessageBundle.getMessage(JeusMessage_Console._8),
                    ConsoleMessageBundle.getMessage(JeusMessage_Console._9)});
            // Rows follow the map's iteration order. Values print through String.valueOf, so a
            // list prints as its toString and null as the text null.
            if (currentConfigs != null) {
                currentConfigs.forEach((name, value) -> table.addRow(name, String.valueOf(value)));
            }
        } else {
            table.setTitle(ConsoleMessageBundle.getMessage(JeusMessage_Console._6, action, configName));
        }
        // The footer, with the show command names joined by commas, is added for any action when
        // at least one was given.
        if (!showCommands.isEmpty()) {
            table.setFooter(ConsoleMessageBundle.getMessage(JeusMessage_Console._7, String.join(", ", showCommands)));
        }
        Result result = new Result();
        result.setTemplate(TableTemplate.class.getName());
        // The table is wrapped in a mutable ArrayList rather than left in the immutable List.of.
        result.setData(new ArrayList<>(List.of(table)));
        return result;
    }
}
