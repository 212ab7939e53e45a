/*
 * Checks the code tree's two queries on a tree holding DL and DLH. hasContent is true only for an
 * exact stored code, even one that is also a prefix. hasContentOrChildren is true for any prefix
 * of a stored code, the empty string included, but not for the empty string on an empty tree.
 */
package com.quadavio.airline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TreeNodeTest {

    @Test
    public void storedCodesHaveContentAndTheirPrefixesChildren() {
        TreeNode<Boolean> tree = new TreeNode<Boolean>();
        tree.add("DL", true);
        tree.add("DLH", true);

        assertTrue(tree.hasContent("DL"));          // a code that is also a prefix
        assertTrue(tree.hasContent("DLH"));
        assertFalse(tree.hasContent("D"));
        assertFalse(tree.hasContent(""));
        assertFalse(tree.hasContent("DLHX"));

        assertTrue(tree.hasContentOrChildren(""));
        assertTrue(tree.hasContentOrChildren("D"));
        assertTrue(tree.hasContentOrChildren("DLH"));
        // LH ends a stored code but begins none, so the lookup fails at its first character.
        assertFalse(tree.hasContentOrChildren("LH"));
        assertFalse(tree.hasContentOrChildren("DLHX"));
        assertFalse(new TreeNode<Boolean>().hasContentOrChildren(""));
    }
}
