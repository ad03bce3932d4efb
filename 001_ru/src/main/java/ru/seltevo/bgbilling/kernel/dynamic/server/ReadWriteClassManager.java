/*
 * Compiles dynamic Java source files, stores the resulting bytecode in the database through
 * DynamicCodeDao, and loads the new classes into the manager's cache. Two entry paths share the
 * private recompile step. A ScriptSavingEvent listener recompiles only the listed names inside one
 * transaction and then announces them with ScriptUpdatedEvent. recompileAll clears the tables,
 * recompiles every class the DAO lists, and raises an alarm on errors or an unknown result. Inside
 * recompile the order matters: bytecode is written before the temporary class directory is
 * deleted, and only then is each class loaded and its interfaces recorded.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptSavingEvent;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptUpdatedEvent;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.BGNestedContext;
import ru.seltevo.common.model.Pair;

/**
 * <p>
 * Менеджер динамических классов, загруженных из БД, с возможностью записи (компиляции) исходных кодов в БД.
 * </p>
 */
public class ReadWriteClassManager
    extends DynamicClassManager
{
    /**
     * One compiler instance, created in the constructor, serves every recompile call from both the
     * listener and recompileAll.
     */
    private CompilerWrapper javac;

    public ReadWriteClassManager() {
        // Falls back to the calling thread's context class loader as the parent for loaded dynamic
        // classes.
        this(Thread.currentThread().getContextClassLoader());
    }

    public ReadWriteClassManager(final ClassLoader parentClassLoader) {
        super(parentClassLoader);

        // The compiler gets the scripts directory from DynamicCodeDao and the JVM temporary
        // directory from the java.io.tmpdir property.
        javac = new CompilerWrapper(new File(DynamicCodeDao.getScriptsDir()), new File(System.getProperty("java.io.tmpdir")));
    }

    @Override
    protected void addListeners() throws BGException {
        EventProcessor.getInstance().addListener(new EventListener<ScriptSavingEvent>() {
            @Override
            public void notify(final ScriptSavingEvent e, final EventListenerContext ctx) throws BGException {
                // Stays null if a non-compilation exception escapes; the finally block then stores
                // an empty CompilationResult, so the event always carries a result.
                CompilationResult res = null;

                Connection con = null;
                try {
                    try {
                        con = Setup.getSetup().getDBConnectionFromPool();
                        // Auto-commit is off so that clearing the tables and writing class data
                        // can be undone by the rollback below if compilation fails.
                        con.setAutoCommit(false);

                        if(e.isClearTable()) {
                            DynamicCodeDao dao = new DynamicCodeDao(con);
                            dao.clearTables();
                        }
                        // The cache is emptied first; recompile refills it through addLoadedClass
                        // with the freshly loaded classes.
                        flushLoadedClassCache();
                        // перекомпилировать только имена классов из списка
                        Pair<CompilationResult,List<CompilerWrapper.CompiledUnit>> r = recompile(con, e.getClassNames(), true);
                        res = r.getFirst();
                        // Names come from the compiled units, not from the event, so names that
                        // are not Java sources never reach ScriptUpdatedEvent.
                        List<String> classNames = r.getSecond().stream().map(f -> f.className).collect(Collectors.toList());

                        con.commit();

                        // Publishing only after the commit means listeners see stored class data.
                        EventProcessor.getInstance().publish(new ScriptUpdatedEvent(classNames));
                    }
                    catch(CompilerWrapper.CompilationFailedException ex) {
                        try {
                            // Undoes any table clearing; the compile errors are then handed back
                            // through the event instead of being thrown.
                            con.rollback();
                        }
                        catch(SQLException ex1) {
                            throw new BGException(ex1);
                        }
                        res = ex.getCompilationResult();
                    }
                    catch(Exception ex) {
                        // Any other failure is logged and rethrown as BGException; the finally
                        // block still closes the connection.
                        logger.error(ex.getMessage(), ex);
                        throw new BGException(ex);
                    }

                }
                finally {
                    ServerUtils.closeConnection( con );

                    e.setCompilationResult( (res != null) ? res : new CompilationResult() );
                }
            }
        }, ScriptSavingEvent.class);
    }

    /** читает все файлы классов, компилирует и грузит в БД */
    public void recompileAll() {
        // Messages logged during recompilation are tagged with the "script" nested context; the
        // pop in finally runs even when recompilation throws.
        BGNestedContext.push( "script" );
        try {
            recompileAll0();
        }
        finally {
            BGNestedContext.pop();
        }
    }

    private void recompileAll0() {
        // t stays null for compile errors, so the alarm carries a throwable only for unexpected
        // failures.
        Throwable t = null;
        CompilationResult result = null;
        Connection con = null;
        try {
            con = Setup.getSetup().getDBConnectionFromPool();
            con.setAutoCommit(false);
            result = recompileAllClasses( con );
        }
        catch(CompilerWrapper.CompilationFailedException ex) {
            result = ex.getCompilationResult();
            if(logger.isDebugEnabled()) {
                logger.debug("Dynamic class recompilation FAILED: " + ex.getCompilationResult().getErrors().size() + "errors!!!");
            }
        }
        catch(Exception ex) {
            // result stays null here, which the finally block reports as an unknown compilation
            // result.
            t = ex;
            if(logger.isDebugEnabled()) {
                logger.debug("Dynamic class recompilation FAILED: " + ex.getMessage() + "!", ex);
            }
        }
        finally {
            // An alarm is sent when the result is unknown or holds at least one error. For
            // example, two errors produce two lines of the form "message at source on
            // line:column".
            if(result == null || result.getErrors().size() > 0) {
                String key = "dynamic.code.recompilation.error";
                long time = System.currentTimeMillis();
                String subject = "Компиляция динамических классов происходит с ошибками!";

                StringBuilder text = new StringBuilder();
                if (result != null) {
                    text.append("Обнаружены некомпилируемые динамические классы! Возможно, ошибки появились в результате изменения API биллинга: текущие загруженные в БД классы могут работать некорректно! Рекомендуется вручную перекомпилировать все динамические классы и исправить ошибки!\n\n");
                    for (CompilationMessage msg : result.getErrors()) {
                        text.append(msg.getMessage());
                        text.append(" at ");
                        text.append(msg.getSource());
                        text.append(" on ");
                        text.append(msg.getLine());
                        text.append(":");
                        text.append(msg.getColumn());
                        text.append("\n");
                    }
                } else {
                    text.append("Результат компиляции неизвестен!");
                }

                AlarmErrorMessage message = (t != null) ?
                        new AlarmErrorMessage(key, subject, text.toString(), t)
                        : new AlarmErrorMessage(key, subject, text.toString());

                AlarmSender.sendAlarm(message, time);
            }

            // NB закрываем транзакцию в любом случае
            if(con != null) {
                try {
                    con.rollback();
                }
                catch (SQLException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

            ServerUtils.closeConnection( con );
        }
    }

    /** перекомпилировать только имена классов из списка */
    private Pair<CompilationResult,List<CompilerWrapper.CompiledUnit>> recompile(final Connection con, final List<String> targetClassNames, boolean needConnectionCommit) throws BGException {
        // The DAO works on the caller's connection, so its writes join the caller's transaction.
        DynamicCodeDao dao = new DynamicCodeDao(con);

        // будем компилировать только исходные файлы
        List<File> srcFiles = new ArrayList<>();

        // Only names that DynamicClass.isJavaSource accepts are compiled; each is mapped to its
        // file through DynamicCodeDao.getClassFile.
        for(String name : targetClassNames) {
            if(DynamicClass.isJavaSource(name)) {
                srcFiles.add(DynamicCodeDao.getClassFile(name));
            }
        }

        // With nothing to compile, the method returns an empty result and no units, and it makes
        // no database writes or commit.
        if(srcFiles.size() == 0) {
            return new Pair<>(new CompilationResult(), Collections.emptyList());
        }

        Pair<CompilationResult,List<CompilerWrapper.CompiledUnit>> r = javac.compile(srcFiles);
        List<CompilerWrapper.CompiledUnit> units = r.getSecond();

        // загрузчик классов из БД
        ClassLoader loader = new DatabaseClassLoader(parentClassLoader);

        // Each unit's class file is read whole and stored under its class name, stamped with the
        // source file's last-modified time. Read errors are rethrown with the class name prefixed.
        for(CompilerWrapper.CompiledUnit unit : units) {
            try (FileInputStream fis = new FileInputStream(unit.classFile)) {
                byte[] data = Utils.readByBlock(fis);
                dao.updateClassData( unit.className, data, unit.srcFile.lastModified() );
            }
            catch(IOException ex) {
                throw new BGException(unit.className + ": " + ex.getMessage(), ex);
            }
        }

        // The listener passes true, while recompileAllClasses passes false and leaves the
        // transaction to its caller.
        if(needConnectionCommit) {
            ServerUtils.commitConnection(con);
        }

        // The class directory is removed only after every unit's bytes have been stored.
        javac.deleteClassDir();

        // обработка успешно откомпилированных классов
        for(CompilerWrapper.CompiledUnit unit : units) {
            try {
                Class<?> loaded = loader.loadClass(unit.className);
                addLoadedClass(unit.className, loaded );

                dao.updateClassInterfaces(loaded);
            }
            catch (ClassNotFoundException ex) {
                throw new BGException(unit.className + ": " + ex.getMessage(), ex);
            }
            catch (Throwable ex) {
                throw new BGException(unit.className + ": " + ex.getMessage(), ex);
            }
        }

        // The compiler's pair is returned unchanged, so callers see both the messages and the
        // compiled units.
        return r;
    }

    /**
     * Clears the tables and the cache, then recompiles every class name the DAO reports, without
     * committing. The debug "OK" message is logged only if recompile did not throw.
     */
    public CompilationResult recompileAllClasses(Connection con) throws BGException {
        DynamicCodeDao dao = new DynamicCodeDao(con);
        dao.clearTables();
        flushLoadedClassCache();

        List<String> classes = dao.getDynamicClasses().stream().map(DynamicClass::getClassName).collect(Collectors.toList());
        Pair<CompilationResult,List<CompilerWrapper.CompiledUnit>> pair = recompile(con, classes, false);

        CompilationResult result = pair.getFirst();
        if(logger.isDebugEnabled()) {
            logger.debug("Dynamic class recompilation OK!");
        }

        return result;
    }
}
