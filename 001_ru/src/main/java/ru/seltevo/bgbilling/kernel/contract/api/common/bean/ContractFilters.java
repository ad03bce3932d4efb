/*
 * Holds contract search conditions as a read-only bean whose fields can be set only through the
 * nested Builder. builder() creates a Builder, which wraps one ContractFilters instance. Each
 * setter writes one field into that instance and returns the Builder for chaining, and build()
 * hands the same instance back.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

/**
 * Условия поиска договоров: код, маска групп, с субдоговорами, лицо (-1 - любое), с закрытыми, со скрытыми, номер и комментарий (подстрока или регулярное выражение).
 */
public class ContractFilters
{
    private int id;
    private long groupMask;
    private boolean subContracts;
    /**
     * Starts at -1, which the class comment defines as any person, so leaving setFc uncalled does
     * not restrict by person; the other ints default to 0 and the two strings to null.
     */
    private int fc = -1;
    private boolean closed;
    private boolean hidden;
    private String title;
    private String comment;

    public int getId()
    {
        return id;
    }

    public long getGroupMask()
    {
        return groupMask;
    }

    public boolean isSubContracts()
    {
        return subContracts;
    }

    public int getFc()
    {
        return fc;
    }

    public boolean isClosed()
    {
        return closed;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public String getTitle()
    {
        return title;
    }

    public String getComment()
    {
        return comment;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * The Builder keeps one instance for its whole life and build() returns it without
         * copying, so a setter called after build() changes the object already returned, and two
         * build() calls give the same object.
         */
        private final ContractFilters filters = new ContractFilters();

        public Builder setId( int id )
        {
            filters.id = id;
            return this;
        }

        public Builder setGroupMask( long groupMask )
        {
            filters.groupMask = groupMask;
            return this;
        }

        public Builder setSubContracts( boolean subContracts )
        {
            filters.subContracts = subContracts;
            return this;
        }

        public Builder setFc( int fc )
        {
            filters.fc = fc;
            return this;
        }

        public Builder setClosed( boolean closed )
        {
            filters.closed = closed;
            return this;
        }

        public Builder setHidden( boolean hidden )
        {
            filters.hidden = hidden;
            return this;
        }

        public Builder setTitle( String title )
        {
            filters.title = title;
            return this;
        }

        public Builder setComment( String comment )
        {
            filters.comment = comment;
            return this;
        }

        public ContractFilters build()
        {
            return filters;
        }
    }
}
