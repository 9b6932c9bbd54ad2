/*
 * Finds nodes in the running domain configuration and starts managed servers on them through
 * SSHNodeTaskHandler. startManagedServer checks the credentials first, installs the product when
 * the node lacks it, sends the domain configuration and only then runs the start command, so the
 * command finds both in place. The single instance holds no state, and each getNode call builds a
 * new Node from the configuration.
 */
package jeus.node;

import java.io.IOException;

import javax.xml.bind.JAXBException;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.node.exception.NoSuchNodeException;
import jeus.node.exception.NodeTaskCommandException;
import jeus.server.admin.ManagedServerState;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessage_NodeManager_Exception;
import jeus.xml.binding.jeusDD.NodeType;
import jeus.xml.binding.jeusDD.NodesType;

/** The tasks on the nodes of the running domain configuration. */
public class NodeTaskHandler {
    /**
     * One shared instance; having no fields, it shares no state between threads.
     */
    private static final NodeTaskHandler instance = new NodeTaskHandler();

    public static NodeTaskHandler getInstance() throws JAXBException, IOException {
        return instance;
    }

    public Node getNode(String nodeName) throws NoSuchNodeException {
        // The node list is read from the current configuration on every call; a missing nodes
        // element and an unmatched name both end in NoSuchNodeException.
        NodesType nodes = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType().getNodes();
        if (nodes != null) {
            for (NodeType nodeType : nodes.getNode()) {
                if (nodeType.getName().equals(nodeName)) {
                    // A new Node per call; Nodes are equal by name, so separate lookups of one
                    // name compare equal.
                    return new Node(nodeType);
                }
            }
        }
        throw new NoSuchNodeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._12, nodeName));
    }

    /**
     * Installs the product on the node when its home lacks it, sends the domain configuration and
     * starts the server there with the given user and password.
     */
    public ManagedServerState startManagedServer(Node node, String dasUrl, String domainName, String serverName,
                                                 String jeusUser, String jeusPass) throws JAXBException, IOException, NodeTaskCommandException, NoSuchNodeException {
        // the same rule as runStartManagedServerCommand's, checked before anything is sent to the node
        if (jeusUser == null || jeusPass == null || jeusUser.isEmpty() || jeusPass.isEmpty()) {
            // Empty strings count as missing, like null, so nothing reaches the node without both
            // values.
            throw new IllegalArgumentException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._11));
        }
        SSHNodeTaskHandler nodeManager = SSHNodeTaskHandler.getNodeManager();
        // isInstalled opens its own SSH session; a failed connect throws IOException before
        // anything is sent.
        if (!node.getNodeHandler().getInstaller().isInstalled()) {
            nodeManager.sendJeus(node.getNodeName());
        }
        nodeManager.sendDomainConfigToServer(node.getNodeName(), domainName);
        // The three flags passed on are false, false and true, in that order.
        return nodeManager.runStartManagedServerCommand(node, dasUrl, domainName, serverName, jeusUser, jeusPass, false, false, true);
    }

    public String getJeusVersion(Node node, long firstStartedTime) throws JAXBException {
        // Delegates to the node manager with the given first start time.
        return SSHNodeTaskHandler.getNodeManager().getJeusVersionWithStartedTime(node, firstStartedTime);
    }
}
