package jeus.node;

import jeus.xml.binding.jeusDD.NodeType;

/** A node of the domain: a machine reached over SSH where servers of the domain run. */
public class Node {
    private final NodeType nodeType;
    private final SSHNodeHandler nodeHandler = new SSHNodeHandler(this);

    Node(NodeType nodeType) {
        this.nodeType = nodeType;
    }

    NodeType getNodeType() {
        return nodeType;
    }

    public String getNodeName() {
        return nodeType.getName();
    }

    public SSHNodeHandler getNodeHandler() {
        return nodeHandler;
    }

    /** The product's home on the node. */
    public String getJeusHome() {
        return nodeType.getJeusHome();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node && ((Node) o).getNodeName().equals(getNodeName());
    }

    @Override
    public int hashCode() {
        return getNodeName().hashCode();
    }
}
