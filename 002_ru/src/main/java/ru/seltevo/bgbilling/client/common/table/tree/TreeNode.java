package ru.seltevo.bgbilling.client.common.table.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Узел дерева-таблицы: код, наименование, данные и дочерние узлы.
 */
public class TreeNode<T>
{
    public int id;
    public String title;
    public T data;
    public final List<TreeNode<T>> children = new ArrayList<>();
}
