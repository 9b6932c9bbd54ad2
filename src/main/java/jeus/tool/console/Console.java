/*
 * Command-line entry point that connects over JMX and sends console commands to a server's
 * J2EEServer MBean through a ServerMBean proxy. main parses the leading option pairs and connects.
 * It then either runs the remaining arguments as one command and exits, or reads prompt lines,
 * splits each with split and hands the words to run. run prints the formatted Result or the error
 * message, and reports success as a boolean.
 */
package jeus.tool.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import jeus.management.remote.JeusClientSocketFactory;
import jeus.server.ServerMBean;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.model.Result;
import jeus.tool.console.template.TableTemplate;

/**
 * The administration console: console -host <host>:<port> [-u <user> -p <password>] [command args...].
 * With a command it runs that command and exits non-zero when it fails; without one it reads
 * commands at a prompt until "exit".
 */
public class Console {

    public static void main(String[] args) throws Exception {
        String host = "localhost:9736";
        String user = null;
        String password = null;
        int i = 0;
        // Only leading pairs are consumed: the loop stops at the first argument that is not -host,
        // -u or -p, or at a flag with no value after it. For example, "-u admin list" leaves i at
        // 2, so the command is "list".
        for (; i + 1 < args.length && Arrays.asList("-host", "-u", "-p").contains(args[i]); i += 2) {
            switch (args[i]) {
                case "-host": host = args[i + 1]; break;
                case "-u": user = args[i + 1]; break;
                default: password = args[i + 1];
            }
        }
        String[] command = Arrays.copyOfRange(args, i, args.length);
        // The port is the text after the last colon, so the host must contain one; without a
        // colon, colon is -1 and substring throws.
        int colon = host.lastIndexOf(':');
        try (JMXConnector connector = JeusClientSocketFactory.connect(host.substring(0, colon),
                Integer.parseInt(host.substring(colon + 1)), user, password)) {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            // Takes the first name that matches the J2EEServer pattern; when nothing matches,
            // next() throws NoSuchElementException.
            ObjectName serverName = connection.queryNames(new ObjectName("jeus:j2eeType=J2EEServer,*"), null).iterator().next();
            ServerMBean server = JMX.newMBeanProxy(connection, serverName, ServerMBean.class);
            if (command.length > 0) {
                // System.exit ends the process here, so the prompt loop below runs only when no
                // command was given. The status is 0 on success and 1 when the command threw
                // CommandException.
                System.exit(run(server, command) ? 0 : 1);
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String prompt = "[" + serverName.getKeyProperty("name") + "]> ";
            System.out.print(prompt);
            // The prompt is printed again after each line. The loop ends at end of input or at a
            // line that trims to "exit", and blank lines split to zero words and are skipped.
            for (String line; (line = in.readLine()) != null && !line.trim().equals("exit"); System.out.print(prompt)) {
                String[] words = split(line);
                if (words.length > 0) {
                    run(server, words);
                }
            }
        } catch (IOException e) {
            // Status 2 sets an I/O failure, whether connecting or reading input, apart from a
            // failed command.
            System.err.println("Cannot connect to " + host + ": " + e.getMessage());
            System.exit(2);
        }
    }

    private static boolean run(ServerMBean server, String[] command) {
        try {
            // Only CommandException counts as a failure; any other exception from the proxy
            // propagates to the caller.
            Result result = server.execute(command);
            System.out.print(new TableTemplate().format(result));
            return true;
        } catch (CommandException e) {
            System.err.println(e.getMessage());
            return false;
        }
    }

    /** Splits a command line into words; double or single quotes keep spaces in a word. */
    static String[] split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        char quote = 0;
        for (char c : line.toCharArray()) {
            // A quote character opens a quoted run only when none is open, and inside a run only
            // the same character closes it. For example, say "a b" c gives the words say, a b and
            // c.
            if (quote != 0 ? c == quote : c == '"' || c == '\'') {
                quote = quote != 0 ? 0 : c;
                // Starting the word at the quote makes "" yield an empty word instead of nothing.
                // It also makes text joined to a quote stay one word: ab"c d" gives abc d.
                word = word == null ? new StringBuilder() : word;
            } else if (quote == 0 && Character.isWhitespace(c)) {
                if (word != null) words.add(word.toString());
                word = null;
            } else {
                word = (word == null ? new StringBuilder() : word).append(c);
            }
        }
        // An unclosed quote does not fail: the text after it, spaces included, becomes the last
        // word.
        if (word != null) words.add(word.toString());
        return words.toArray(new String[0]);
    }
}
