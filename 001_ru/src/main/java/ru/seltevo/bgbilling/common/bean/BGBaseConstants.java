package ru.seltevo.bgbilling.common.bean;

/**
 * Общие константы; серверные добавляет {@link ru.seltevo.bgbilling.server.bean.Constants}.
 */
public class BGBaseConstants
{
}
