/*
 * Holds the comparison switches that TableComparator.same and comparePair read, built once through
 * Builder and fixed afterwards. The first three flags are written onto columns before they are
 * compared; ignoreTargetEqModel and ignorePKName decide which pairs count as differences.
 */
package kd.bos.datamodel.compare.script;

/**
 * 表比较配置. ignoreTargetEqModel leaves out the objects whose source and target are equal but
 * differ from the model; ignorePKName counts keys that differ only by name as equal.
 */
public class TableDiffConfig {

    private final boolean ignoreCompareIsNull;
    private final boolean ignoreCompareDefault;
    private final boolean ignoreDefaultType;
    private final boolean ignoreTargetEqModel;
    private final boolean ignorePKName;

    /**
     * Copies the builder's values, so changing the builder after build does not touch configs
     * already built.
     */
    private TableDiffConfig(Builder builder) {
        this.ignoreCompareIsNull = builder.ignoreCompareIsNull;
        this.ignoreCompareDefault = builder.ignoreCompareDefault;
        this.ignoreDefaultType = builder.ignoreDefaultType;
        this.ignoreTargetEqModel = builder.ignoreTargetEqModel;
        this.ignorePKName = builder.ignorePKName;
    }

    public boolean isIgnoreCompareIsNull() {
        return ignoreCompareIsNull;
    }

    public boolean isIgnoreCompareDefault() {
        return ignoreCompareDefault;
    }

    public boolean isIgnoreDefaultType() {
        return ignoreDefaultType;
    }

    public boolean isIgnoreTargetEqModel() {
        return ignoreTargetEqModel;
    }

    public boolean isIgnorePKName() {
        return ignorePKName;
    }

    /**
     * Every flag starts false, so a config built with no setter calls ignores nothing and reports
     * model differences too.
     */
    public static class Builder {

        private boolean ignoreCompareIsNull;
        private boolean ignoreCompareDefault;
        private boolean ignoreDefaultType;
        private boolean ignoreTargetEqModel;
        private boolean ignorePKName;

        public Builder ignoreCompareIsNull(boolean ignore) {
            this.ignoreCompareIsNull = ignore;
            return this;
        }

        public Builder ignoreCompareDefault(boolean ignore) {
            this.ignoreCompareDefault = ignore;
            return this;
        }

        public Builder ignoreDefaultType(boolean ignore) {
            this.ignoreDefaultType = ignore;
            return this;
        }

        public Builder ignoreTargetEqModel(boolean ignore) {
            this.ignoreTargetEqModel = ignore;
            return this;
        }

        public Builder ignorePKName(boolean ignore) {
            this.ignorePKName = ignore;
            return this;
        }

        /**
         * Each call makes a new config from the current values, so one builder can yield several
         * configs.
         */
        public TableDiffConfig build() {
            return new TableDiffConfig(this);
        }
    }
}
