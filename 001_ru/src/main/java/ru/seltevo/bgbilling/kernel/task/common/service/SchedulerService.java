package ru.seltevo.bgbilling.kernel.task.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Веб-сервис планировщика заданий.
 */
@WebService
public interface SchedulerService
{
    /**
     * Задания модуля, null - все.
     */
    List<LightweightTaskData> getSchedulerTasks( @WebParam( name = "moduleId" ) Integer moduleId )
        throws BGException;

    /**
     * Фильтр по модулям: "-2" - все, "0" - ядро, коды модулей, "-1" - разделитель, "p&lt;код&gt;" - плагины.
     */
    List<KeyValue> getModuleAndPluginList()
        throws BGException;

    /**
     * Задач в очереди и выполняющихся.
     */
    int getActiveTaskCount()
        throws BGException;

    /**
     * Новое задание (id &lt;= 0) или изменение; возвращает код.
     */
    int updateTask( @WebParam( name = "task" ) LightweightTaskData task )
        throws BGException;

    void deleteTask( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Выполнить задание сейчас (в пакете - включённые задачи).
     */
    void immediateRun( @WebParam( name = "task" ) LightweightTaskData task )
        throws BGException;

    /**
     * Выполнить сейчас задачи пакета из task (копии задания с выбранной задачей).
     */
    void immediateRunOneTask( @WebParam( name = "task" ) LightweightTaskData task )
        throws BGException;

    /**
     * Запуски задания (-1 - всех) за период.
     */
    SearchResult<SchedulerTaskLog> getTaskLog( @WebParam( name = "taskId" ) int taskId, @WebParam( name = "period" ) Period period,
                                               @WebParam( name = "page" ) Page page )
        throws BGException;
}
