/*
 * Request event that asks for dynamic classes to be compiled and carries the result back. The
 * caller sets the class list and whether to clear the tables; a listener fills compilationResult,
 * which the caller reads from the event that EventProcessor.request returns.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.event;

import java.util.List;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Запрос на компиляцию динамических классов; обработчик возвращает результат компиляции.
 */
public class ScriptSavingEvent
    extends Event
{
    private final List<String> classNames;
    private final boolean clearTable;
    /**
     * Null until a listener sets it, and it stays null if no listener handles the event.
     */
    private CompilationResult compilationResult;

    /**
     * @param clearTable перед компиляцией очистить таблицы классов
     */
    public ScriptSavingEvent( List<String> classNames, boolean clearTable )
    {
        this.classNames = classNames;
        this.clearTable = clearTable;
    }

    public List<String> getClassNames()
    {
        return classNames;
    }

    public boolean isClearTable()
    {
        return clearTable;
    }

    public CompilationResult getCompilationResult()
    {
        return compilationResult;
    }

    public void setCompilationResult( CompilationResult compilationResult )
    {
        this.compilationResult = compilationResult;
    }
}
