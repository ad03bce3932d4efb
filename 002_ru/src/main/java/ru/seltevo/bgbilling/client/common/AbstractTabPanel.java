package ru.seltevo.bgbilling.client.common;

/**
 * Панель, открываемая вкладкой главного окна со своим кодом вкладки (TAB_ID).
 */
public interface AbstractTabPanel
{
}
