package ru.seltevo.common.model;

import org.json.JSONObject;

/**
 * Строка таблицы, чьи значения лежат в JSON-объекте.
 */
public class RowData
{
    private final JSONObject json;

    public RowData( JSONObject json )
    {
        this.json = json;
    }

    public JSONObject getJson()
    {
        return json;
    }
}
