package ru.seltevo.bgbilling.kernel.dynamic.common.templates;

/**
 * Шаблон нового файла динамического кода; расширение "java" - класс, пустое - папка.
 */
public interface GeneratorTemplate
{
    String getExtension();
}
