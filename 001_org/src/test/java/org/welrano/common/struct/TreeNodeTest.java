/*
 * Builds a root with two children holding equal values. Checks that removing the second removes
 * that node, not the first equal one, and that the first keeps its place and parent. Then checks
 * that a clone added beside the original gets root as its parent.
 */
package org.welrano.common.struct;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TreeNodeTest
{
    @Test
    public void equalSiblingsAndClonesAreOtherNodes()
    {
        TreeNode<String> root = new TreeNode<String>("root");
        TreeNode<String> first = new TreeNode<String>("leaf");
        TreeNode<String> second = new TreeNode<String>("leaf");
        root.addChild(first);
        root.addChild(second);
        // second equals first by value, so this checks removal by identity rather than equality.
        assertTrue(second.remove());
        assertSame(first, root.getChildren().get(0));
        assertSame(root, first.getParent());

        // a copy of a subtree can be added next to the original
        root.addChild(first.clone());
        assertSame(root, root.getChildren().get(1).getParent());
    }
}
