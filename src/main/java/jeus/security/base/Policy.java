package jeus.security.base;

import java.util.ArrayList;
import java.util.List;

/** An application's security policy, made of the policies added to it. */
public class Policy {
    private final List<Policy> policies = new ArrayList<>();

    public void add(Policy policy) {
        policies.add(policy);
    }
}
