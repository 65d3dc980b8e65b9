package com.lanbeto.platform.management;

import com.tibco.ep.dtm.management.ColumnType;

import java.util.Optional;

/**
 * {@code ColumnInfo} represents a virtual column in a {@code Command}.
 */
public class ColumnInfo {
    private final String m_name;
    private final ColumnType m_type;
    private Optional<String> m_parameterName;

    /**
     * Checks run before any field is set, so a missing name or type throws TargetError and no
     * ColumnInfo exists without both.
     */
    private ColumnInfo(Builder builder) {
        auditBuilderValues(builder);
        m_name = builder.name;
        m_type = builder.type;
        // The unique identifier parameter is optional; a null from the builder becomes an empty
        // Optional.
        m_parameterName = Optional.ofNullable(builder.uniqueIdentifierParameter);
    }

    private void auditBuilderValues(Builder builder) {
        if (builder.name == null) {
            throw new TargetError("ColumnInfo error: name is required");
        }
        if (builder.type == null) {
            throw new TargetError("ColumnInfo error: type is required");
        }
    }

    /**
     * This replaces any value given to the builder. That is why m_parameterName is not final.
     * Optional.of rejects null, so a null parameterName throws NullPointerException.
     */
    public void setKeyParameterName(String parameterName) {
        m_parameterName = Optional.of(parameterName);
    }

    public String getName() {
        return m_name;
    }

    public ColumnType getType() {
        return m_type;
    }

    public Optional<String> getParameterName() {
        return m_parameterName;
    }

    /**
     * {@code Builder} for {@code ColumnInfo}
     */
    public static class Builder {
        private String name;
        private ColumnType type;
        private String uniqueIdentifierParameter;

        /**
         * Reset all this {@code Builder}'s attribute values
         * to their default values.  Default values are:
         *
         * <blockquote><pre>
         *     name = null;
         *     type = null;
         *     uniqueIdentifierParameter = null;
         * </pre></blockquote>
         *
         * @return This {@code Builder} with its attribute values reset.
         */
        public Builder reset() {
            // Resetting lets one Builder produce several ColumnInfo objects in turn.
            name = null;
            type = null;
            uniqueIdentifierParameter = null;
            return this;
        }

        /**
         * Set the name value of this {@code Builder} to {@code newName}.
         *
         * @param newName New name.
         * @return This {@code Builder} with its name set to {@code newName}.
         */
        public Builder withName(String newName) {
            name = newName;
            return this;
        }

        /**
         * Set the type value of this {@code Builder} to {@code newType}.
         *
         * @param newType New type.
         * @return This {@code Builder} with its type set to {@code newType}.
         */
        public Builder withType(ColumnType newType) {
            type = newType;
            return this;
        }

        /**
         * Set the unique identifier parameter name value of this
         * {@code Builder} to {@code parameterName}.
         *
         * @param parameterName New parameter name.
         * @return This {@code Builder} with its unique identifier parameter
         * name set to {@code parameterName}.
         */
        public Builder withUniqueIdentifierParameter(String parameterName) {
            uniqueIdentifierParameter = parameterName;
            return this;
        }

        /**
         * @return A new instance of an {@code ColumnInfo} with its
         * attribute values set to the values represented by this
         * {@code Builder}.
         */
        public ColumnInfo build() {
            // Values are read at build time. Builder changes made afterwards do not affect a
            // ColumnInfo already built.
            return new ColumnInfo(this);
        }
    }
}
