/*
 * Base for tariff tree nodes: each node keeps its id, its settings and an ordered child list,
 * which tree builders fill through getChildren. execute walks the tree depth-first, passing the
 * same request and context object to every child. The return value is the node's own result only;
 * the children's results are not added to it.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.common.ParameterMap;

/**
 * Узел тарифного дерева с параметрами из настроек узла. Узел выполняется (executeImpl); при результате больше 0
 * по порядку выполняются его дочерние узлы.
 */
public abstract class DefaultTariffTreeNode<R extends AbstractTariffRequest<?>, C extends TariffContext>
{
    protected static final Logger logger = LogManager.getLogger();

    protected final int id;
    protected final ParameterMap parameterMap;
    private final List<DefaultTariffTreeNode<R, C>> children = new ArrayList<>();

    public DefaultTariffTreeNode( int id, ParameterMap parameterMap )
    {
        this.id = id;
        this.parameterMap = parameterMap;
    }

    /**
     * 1 - узел сработал (дальше выполняются дочерние узлы), 0 - нет.
     */
    protected abstract int executeImpl( Long treeNodeId, R tariffRequest, C tariffContext );

    public int execute( R tariffRequest, C tariffContext )
    {
        // The int id is widened to Long for executeImpl.
        int result = executeImpl( (long)id, tariffRequest, tariffContext );
        if( result > 0 )
        {
            for( DefaultTariffTreeNode<R, C> child : children )
            {
                child.execute( tariffRequest, tariffContext );
            }
        }
        return result;
    }

    public int getId()
    {
        return id;
    }

    public List<DefaultTariffTreeNode<R, C>> getChildren()
    {
        return children;
    }
}
