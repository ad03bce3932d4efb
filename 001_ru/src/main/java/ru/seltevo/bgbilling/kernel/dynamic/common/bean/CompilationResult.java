/*
 * Collects the errors and warnings of one compilation as two lists that start empty, so callers
 * can read them without a null check unless a setter stores null. CompilerWrapper adds ERROR
 * diagnostics to errors and every other kind to warnings.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Результат компиляции: ошибки и предупреждения компилятора.
 */
public class CompilationResult
    implements Serializable
{
    private List<CompilationMessage> errors = new ArrayList<>();
    private List<CompilationMessage> warnings = new ArrayList<>();

    public List<CompilationMessage> getErrors()
    {
        return errors;
    }

    public void setErrors( List<CompilationMessage> errors )
    {
        this.errors = errors;
    }

    public List<CompilationMessage> getWarnings()
    {
        return warnings;
    }

    public void setWarnings( List<CompilationMessage> warnings )
    {
        this.warnings = warnings;
    }
}
