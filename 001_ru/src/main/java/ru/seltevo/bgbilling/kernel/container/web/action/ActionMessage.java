package ru.seltevo.bgbilling.kernel.container.web.action;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;

/**
 * Сообщение всплывающего окна страницы: текст или ошибка; onClose - операция, которая выполняется
 * после закрытия окна ("close" - только закрыть), root и query - элемент страницы и запрос, которые
 * она обновляет, с параметрами queryParamList.
 */
public class ActionMessage
{
    private String root;
    private String onClose;
    private String query;
    private String text;
    private String error;
    private final List<KeyValue> queryParamList = new ArrayList<>();

    public ActionMessage( String root, String onClose, String query, String text )
    {
        this.root = root;
        this.onClose = onClose;
        this.query = query;
        this.text = text;
    }

    public String getRoot()
    {
        return root;
    }

    public String getOnClose()
    {
        return onClose;
    }

    public void setOnClose( String onClose )
    {
        this.onClose = onClose;
    }

    public String getQuery()
    {
        return query;
    }

    public String getText()
    {
        return text;
    }

    public void setText( String text )
    {
        this.text = text;
    }

    public String getError()
    {
        return error;
    }

    public void setError( String error )
    {
        this.error = error;
    }

    public List<KeyValue> getQueryParamList()
    {
        return queryParamList;
    }
}
