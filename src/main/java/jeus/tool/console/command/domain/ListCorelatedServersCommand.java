/*
 * Lists the members that an SCF context currently reports as alive, as a console command that
 * returns one table. Without the group option it reads the multi-domain context; with it, it reads
 * the cluster context for the named group. Each alive member becomes one row of name,
 * host-and-port address, start time, subgroups and state.
 */
package jeus.tool.console.command.domain;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jeus.scf.MemberInfo;
import jeus.scf.SCFContext;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.tool.console.command.util.AbstractUtilCommand;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_SystemClusteringFrameworkCommands;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class ListCorelatedServersCommand extends AbstractUtilCommand {
    /**
     * Used both to declare the option and to read its value back in run, so the two spellings
     * cannot drift apart.
     */
    private static final String GROUP = "group";

    @Override
    public int getDescriptionMsgNumber() {
        return JeusMessage_SystemClusteringFrameworkCommands._100;
    }

    @Override
    public Options getOptions() {
        Options options = new Options();
        // The true flag makes the option take an argument, which run reads as the group name.
        Option arg = new Option(GROUP, true, getMessage(JeusMessage_SystemClusteringFrameworkCommands._101));
        arg.setArgName(getMessage(JeusMessage_SystemClusteringFrameworkCommands._102));
        options.addOption(arg);
        return options;
    }

    @Override
    public String getSecurity() {
        // The security key is the command name, so permissions are checked against
        // "list-corelated-servers".
        return getName();
    }

    @Override
    public Result run(CommandLine cli, ConsoleContext consoleContext) throws CommandException {
        Result result = new Result();
        List<TabularData> tabularDatas = new LinkedList<TabularData>();
        SCFContext context;

        // Without a group option, the multi-domain members are listed
        String group = cli.getOptionValue(GROUP);
        // This flag picks both the context and the header message, keeping the two choices
        // consistent.
        boolean isGroup = (group != null);
        if (isGroup) {
            context = JEUSGroupManagementService.getClusterSCFContext(group);
        } else {
            context = JEUSGroupManagementService.getMultiDomainSCFContext();
        }

        Set<MemberInfo> aliveMembers = context.getCurrentAliveMembers();

        TabularData members = new TabularData();
        // The same argument array is passed to either header, so it holds null when no group was
        // given.
        members.setHeader(isGroup ? JeusMessage_SystemClusteringFrameworkCommands._109 : JeusMessage_SystemClusteringFrameworkCommands._103, new Object[]{group});
        members.setDisplayNames(new int[]{JeusMessage_SystemClusteringFrameworkCommands._104,
                JeusMessage_SystemClusteringFrameworkCommands._105,
                JeusMessage_SystemClusteringFrameworkCommands._106,
                JeusMessage_SystemClusteringFrameworkCommands._107,
                JeusMessage_SystemClusteringFrameworkCommands._108});

        for (MemberInfo memberInfo : aliveMembers) {
            // The address joins host and base port with a colon, e.g. host "node1" and port 9736
            // give "node1:9736".
            String address = memberInfo.getAddress().getHost() + ":" + memberInfo.getAddress().getBasePort();
            // Cell order must match the five display names above; the start time is epoch
            // milliseconds rendered through Date.toString.
            members.addRow(new Object[]{memberInfo.getName(), address,
                    new Date(memberInfo.getStartedTime()).toString(),
                    memberInfo.getSubGroups().toString(),
                    memberInfo.getState().toString()});
        }

        tabularDatas.add(members);
        result.setData(tabularDatas);

        return result;
    }

    @Override
    public String[] getAliases() {
        // An empty array rather than null means the command has no aliases.
        return new String[0];
    }

    @Override
    public String getName() {
        return "list-corelated-servers";
    }

    @Override
    public String getTemplateName() {
        return null;
    }
}
