package ru.seltevo.bgbilling.client.common;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/**
 * Переход по страницам списка. Кнопки меняют номер страницы и посылают событие свойства
 * toFirst, toPrev, toNext или toLast; слушатель загружает страницу getPage().
 */
public class BGControlPanelPages
    extends JPanel
{
    private Page page = new Page( 1, 25 );
    private final JLabel label = new JLabel();

    public BGControlPanelPages()
    {
        super( new FlowLayout( FlowLayout.RIGHT, 2, 0 ) );
        add( button( "<<", "toFirst" ) );
        add( button( "<", "toPrev" ) );
        add( label );
        add( button( ">", "toNext" ) );
        add( button( ">>", "toLast" ) );
        update();
    }

    private JButton button( String text, String event )
    {
        BGButton result = new BGButton( text );
        result.addActionListener( e -> {
            int old = page.getPageIndex();
            int index = switch( event )
            {
                case "toFirst" -> 1;
                case "toPrev" -> Math.max( 1, old - 1 );
                case "toNext" -> Math.min( page.getPageCount(), old + 1 );
                default -> page.getPageCount();
            };
            if( index != old )
            {
                page.setPageIndex( index );
                update();
                firePropertyChange( event, old, index );
            }
        } );
        return result;
    }

    private void update()
    {
        label.setText( " " + page.getPageIndex() + " из " + page.getPageCount() + " " );
    }

    public Page getPage()
    {
        return page;
    }

    /**
     * Takes the page returned with a list (index, size, record count); null is ignored.
     */
    public void setPage( Page page )
    {
        if( page != null )
        {
            this.page = page;
            update();
        }
    }

    public void setPageIndex( int pageIndex )
    {
        page.setPageIndex( pageIndex );
        update();
    }

    /**
     * Reads pageIndex, pageSize and recordCount from the attributes of a reply's table element.
     */
    public void setPageInfo( Element table )
    {
        if( table != null )
        {
            page.setPageIndex( Utils.parseInt( table.getAttribute( "pageIndex" ), page.getPageIndex() ) );
            page.setPageSize( Utils.parseInt( table.getAttribute( "pageSize" ), page.getPageSize() ) );
            page.setRecordCount( Utils.parseInt( table.getAttribute( "recordCount" ), 0 ) );
            update();
        }
    }

    private String key;

    /**
     * Ключ панели страниц (для её настроек).
     */
    public void setKey( String key )
    {
        this.key = key;
    }

    /**
     * Начальная страница: первая.
     */
    public void init()
    {
        setPageIndex( 1 );
    }

    /**
     * Размер страницы (0 - все записи).
     */
    public void setPageSize( int pageSize )
    {
        page.setPageSize( pageSize );
        update();
    }
}
