package com.quadavio.airline;

import java.util.HashMap;
import java.util.Map;

/*
 * A tree of codes, one character a level. A node holds content when the path to it is a
 * stored code.
 */
public class TreeNode<T> {

    private T content;
    private final Map<Character, TreeNode<T>> children = new HashMap<Character, TreeNode<T>>();

    /** Stores content under the code, making the nodes on its path. */
    public void add(String code, T content) {
        TreeNode<T> node = this;
        // An empty code stores content on this node itself. A null code throws
        // NullPointerException.
        for (char c : code.toCharArray()) {
            TreeNode<T> child = node.children.get(c);
            if (child == null) {
                child = new TreeNode<T>();
                node.children.put(c, child);
            }
            node = child;
        }
        // Adding the same code again overwrites its content.
        node.content = content;
    }

    /** True for a stored code. */
    public boolean hasContent(String code) {
        TreeNode<T> node = find(code);
        // Nodes made only on the path of a longer code keep null content, so prefixes don't count.
        // Stored null content also reads as absent.
        return node != null && node.content != null;
    }

    /** True for a stored code or a prefix of one. */
    public boolean hasContentOrChildren(String code) {
        TreeNode<T> node = find(code);
        return node != null && (node.content != null || !node.children.isEmpty());
    }

    private TreeNode<T> find(String code) {
        TreeNode<T> node = this;
        // Stops at the first missing child and gives null. An empty code gives this node.
        for (int i = 0; node != null && i < code.length(); i++) {
            node = node.children.get(code.charAt(i));
        }
        return node;
    }
}
