// Stand-in for the Layer SDK (com.layer.sdk), which is not served here: a small working replacement
// that talks over HTTP to the Layer part of the stub server (system property "layer.url").
package com.layer.sdk.policy;

/** A rule of the signed-in user, stored by the service; here only BLOCK (messages from a user). */
public class Policy {
    public enum PolicyType {
        BLOCK
    }

    private final PolicyType policyType;
    private final String sentByUserId;

    private Policy(PolicyType policyType, String sentByUserId) {
        this.policyType = policyType;
        this.sentByUserId = sentByUserId;
    }

    public PolicyType getPolicyType() {
        return policyType;
    }

    public String getSentByUserID() {
        return sentByUserId;
    }

    public static class Builder {
        private final PolicyType policyType;
        private String sentByUserId;

        public Builder(PolicyType policyType) {
            this.policyType = policyType;
        }

        public Builder sentByUserId(String userId) {
            this.sentByUserId = userId;
            return this;
        }

        public Policy build() {
            if (sentByUserId == null) throw new IllegalStateException("sentByUserId is required");
            return new Policy(policyType, sentByUserId);
        }
    }
}
