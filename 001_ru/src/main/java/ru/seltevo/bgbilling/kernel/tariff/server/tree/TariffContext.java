package ru.seltevo.bgbilling.kernel.tariff.server.tree;

/**
 * Контекст одного прохода тарифных деревьев (общий для всех узлов прохода).
 */
public class TariffContext
{
}
