package net.welnetix.core.v2.util.menu.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Arbol de datos (las categorias del menu). La raiz no tiene padre.
 */
public class Tree<T extends BaseData> {
    private final Node<T> root;

    public Tree(T rootData) {
        root = new Node<T>(rootData);
    }

    public Node<T> getRoot() {
        return root;
    }

    /**
     * Nodo del arbol. Los hijos quedan en el orden en que se agregan.
     */
    public static class Node<T extends BaseData> {
        private final T data;
        private Node<T> parent;
        private final List<Node<T>> children = new ArrayList<Node<T>>();

        public Node(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }

        /**
         * null para la raiz y para un nodo que no se ha agregado a otro.
         */
        public Node<T> getParent() {
            return parent;
        }

        public List<Node<T>> getChildren() {
            return children;
        }

        public void addChild(Node<T> child) {
            child.parent = this;
            children.add(child);
        }
    }
}
