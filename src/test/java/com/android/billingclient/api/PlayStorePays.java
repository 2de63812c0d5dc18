package com.android.billingclient.api;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Test side only: while a test runs under this rule, the play store stand-in sells what the user buys (a
 * purchase it signs and owns until it is consumed); after it, the store is unpaid and owns nothing again.
 */
public final class PlayStorePays implements TestRule {

    @Override
    public Statement apply(final Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                PlayStore.reset();
                PlayStore.paying = true;
                try {
                    base.evaluate();
                } finally {
                    PlayStore.reset();
                }
            }
        };
    }

    /** What the store sells from now on is signed with a key that isn't its own. */
    public void signWithAnotherKey() {
        PlayStore.forging = PlayStore.paying;
    }

    /** The purchases of that type the user owns (not consumed). */
    public int owned(String skuType) {
        return PlayStore.owned(skuType).size();
    }
}
