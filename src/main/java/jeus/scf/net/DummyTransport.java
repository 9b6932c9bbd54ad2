/*
 * Transport for a group of one. Nothing goes over a network, broadcasts reach only local handlers,
 * and any targeted send to another member fails with IOException.
 */
package jeus.scf.net;

import java.io.IOException;

import jeus.scf.SCFBase;
import jeus.scf.leader.election.LeaderElectionPolicy;
import jeus.scf.message.MessageContainer;

/** A group of one: no network; the member leads itself at once. */
public class DummyTransport extends AbstractTransport {
    public DummyTransport(SCFBase base) {
        super(base);
    }

    @Override
    public LeaderElectionPolicy createLeaderElectionPolicy() {
        return new LeaderElectionPolicy(base) {
            @Override
            public void discoverCurrentLeader() {
                // Skips the discovery wait and elects at once among the alive members the
                // individual view holds.
                electNewLeader();
            }
        };
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    protected void sendToPeers(MessageContainer message) {
    }

    @Override
    protected void sendTo(MessageContainer message, String target) throws IOException {
        throw new IOException("no member " + target);
    }
}
