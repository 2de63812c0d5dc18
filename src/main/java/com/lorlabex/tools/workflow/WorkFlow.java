package com.lorlabex.tools.workflow;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs work nodes one after another: each node calls flow.next() when it is done (at once, or
 * later, e.g. when something it waits for is ready).
 */
public final class WorkFlow {
    private final List<WorkNode> nodes;
    private int index;

    private WorkFlow(List<WorkNode> nodes) {
        this.nodes = nodes;
    }

    public void start() {
        index = 0;
        next();
    }

    public void next() {
        if (index < nodes.size()) nodes.get(index++).onWork(this);
    }

    public interface WorkNode {
        void onWork(WorkFlow flow);
    }

    public static final class Builder {
        private final List<WorkNode> nodes = new ArrayList<>();

        public Builder addNode(WorkNode node) {
            nodes.add(node);
            return this;
        }

        public WorkFlow build() {
            return new WorkFlow(new ArrayList<>(nodes));
        }
    }
}
