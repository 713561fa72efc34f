// Stand-in for Samsung Knox SDK's Firewall (vendor SDK, no registry serves it): keeps the rules and domain filters added and the on/off state.
package com.samsung.android.knox.net.firewall;

import java.util.ArrayList;
import java.util.List;

public class Firewall {
    public enum AddressType { IPV4, IPV6 }
    public enum PortLocation { ALL, LOCAL, REMOTE }
    public enum NetworkInterface { ALL_NETWORKS, MOBILE_DATA_ONLY, WIFI_DATA_ONLY }
    public enum Direction { ALL, INPUT, OUTPUT }
    public enum Protocol { ALL, TCP, UDP }

    private final List<FirewallRule> rules = new ArrayList<>();
    private final List<DomainFilterRule> domainRules = new ArrayList<>();
    private boolean enabled;
    private int nextId = 1;

    public synchronized FirewallResponse[] addRules(FirewallRule[] toAdd) {
        FirewallResponse[] out = new FirewallResponse[toAdd.length];
        for (int i = 0; i < toAdd.length; i++) {
            if (toAdd[i] == null) { out[i] = FirewallResponse.failed("Rule is null"); continue; }
            toAdd[i].setId(nextId++);
            rules.add(toAdd[i]);
            out[i] = FirewallResponse.success("Rule " + toAdd[i].getId() + " added");
        }
        return out;
    }

    public synchronized FirewallResponse clearRules(int types) {
        rules.removeIf(r -> (r.getRuleType().mask & types) != 0);
        return FirewallResponse.success("Rules cleared");
    }

    /** Rules of the given types (bit mask, 15 = all); their status follows the firewall state. */
    public synchronized List<FirewallRule> getRules(int types, FirewallRule.Status status) {
        List<FirewallRule> out = new ArrayList<>();
        FirewallRule.Status current = enabled ? FirewallRule.Status.ENABLED : FirewallRule.Status.DISABLED;
        if (status == current) for (FirewallRule r : rules) if ((r.getRuleType().mask & types) != 0) out.add(r);
        return out;
    }

    public synchronized FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> toAdd) {
        FirewallResponse[] out = new FirewallResponse[toAdd.size()];
        for (int i = 0; i < out.length; i++) { domainRules.add(toAdd.get(i)); out[i] = FirewallResponse.success("Domain filter rule added"); }
        return out;
    }

    public synchronized List<DomainFilterRule> getDomainFilterRules() { return new ArrayList<>(domainRules); }

    public synchronized FirewallResponse enableFirewall(boolean enable) {
        enabled = enable;
        return FirewallResponse.success(enable ? "Firewall enabled" : "Firewall disabled");
    }

    public synchronized boolean isFirewallEnabled() { return enabled; }
}
