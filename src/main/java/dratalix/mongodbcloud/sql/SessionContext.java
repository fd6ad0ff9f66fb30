/*
 * Holds the mutable execution state of one engine session (value slots, parameters, current row,
 * navigators, result cache and flags) and lets nested executions save and restore it. save pushes
 * fifteen items onto a private stack in a fixed order and installs fresh value slots, navigators,
 * cache and parameter list; restore pops the same items in reverse. Each save must therefore be
 * matched by one restore with the same snapshot flag, and anything else pushed onto that stack in
 * between must be popped first. Navigators sit in slots indexed by their id, columns extend the
 * row, and named parameters keep one saved level.
 */
package dratalix.mongodbcloud.sql;

import dratalix.mongodbcloud.sql.error.ErrorFactory;
import dratalix.mongodbcloud.sql.lib.ArrayUtil;
import dratalix.mongodbcloud.sql.lib.NamedList;
import dratalix.mongodbcloud.sql.lib.ObjectStack;
import dratalix.mongodbcloud.sql.lib.ParameterList;
import dratalix.mongodbcloud.sql.lib.RecyclableBuffer;
import dratalix.mongodbcloud.sql.map.NumberMapper;
import dratalix.mongodbcloud.sql.navigator.ConnectionNavigator;
import dratalix.mongodbcloud.sql.navigator.NavigatorFactory;
import dratalix.mongodbcloud.sql.navigator.NavigatorSlot;
import dratalix.mongodbcloud.sql.persist.PersistentProperties;

public class SessionContext {
    EngineSession session;

    public Boolean readOnly;

    Boolean forwardOnly;

    Boolean scrollable;

    int pendingCount;

    NamedList columnMap;

    StatementTemplate[] statements;

    ParameterGroup[] groups;

    private ObjectStack stack;

    Object[] values;

    Object[] labels;

    Object[] row;

    Object[] parameters;

    Object[][] batch;

    public int depth;

    Number counter;

    NamedList cache;

    ParameterList paramList;

    NavigatorSlot[] navigators;

    NamedList namedParams;

    NamedList savedNamedParams;

    public PersistentProperties options;

    public int mode;

    public ExecutionContext command;

    RecyclableBuffer buffer;

    StatementState executionState = new StatementState();

    private ObjectStack savedState;

    /**
     * Starts with eight navigator slots, one value slot per SessionValues.SLOTS entry and a single
     * statement template over the shared column map; the three flags start as FALSE.
     */
    SessionContext(EngineSession session) {
        this.values = NumberMapper.DEFAULT_ARRAY;
        this.labels = NumberMapper.DEFAULT_ARRAY;
        this.row = NumberMapper.DEFAULT_ARRAY;
        this.parameters = NumberMapper.DEFAULT_ARRAY;
        this.batch = null;
        this.counter = NumberMapper.DEFAULT_NUMBER;
        this.session = session;
        this.values = new Object[SessionValues.SLOTS.length];
        this.navigators = new NavigatorSlot[8];
        this.cache = new NamedList(4);
        this.paramList = new ParameterList();
        this.columnMap = new NamedList();
        this.statements = new StatementTemplate[1];
        this.statements[0] = new StatementTemplate(this.columnMap, null, true, 4);
        this.groups = new ParameterGroup[] { new ParameterGroup.ParameterGroupImpl(this.statements, true) };
        this.readOnly = Boolean.FALSE;
        this.forwardOnly = Boolean.FALSE;
        this.scrollable = Boolean.FALSE;
    }

    public void save() {
        saveWithFlag(false);
    }

        /**
         * The depth check runs before the increment, so at most 257 nested saves succeed: the one
         * at depth 256 passes and the next throws error 458. The flag is recorded on the session's
         * savepoint stack, with true for snapshots and false for plain saves.
         */
        private final void saveWithFlag(boolean flag) {
        if (this.depth > 256)
            throw ErrorFactory.forCode(458);
        this.session.sessionState.savepoints.push(flag);
        if (this.stack == null)
            this.stack = new ObjectStack(32, true);
        this.stack.push(this.values);
        this.stack.push(this.parameters);
        this.stack.push(this.labels);
        this.stack.push(this.batch);
        this.stack.push(this.row);
        this.stack.push(this.navigators);
        this.stack.push(this.cache);
        this.stack.push(this.paramList);
        this.stack.push(this.counter);
        this.stack.push(this.readOnly);
        this.stack.push(this.forwardOnly);
        this.stack.push(this.scrollable);
        this.stack.push(NumberMapper.toInteger(this.pendingCount));
        this.stack.push(NumberMapper.toInteger(this.mode));
        this.stack.push(this.command);
        // Only values, navigators, cache, parameter list, readOnly, pendingCount and command are
        // reset; parameters, labels, batch, row, counter, mode and the other two flags keep their
        // current references.
        this.values = new Object[SessionValues.SLOTS.length];
        this.navigators = new NavigatorSlot[8];
        this.cache = new NamedList(4);
        this.paramList = new ParameterList();
        this.readOnly = Boolean.FALSE;
        this.pendingCount = 0;
        this.command = null;
        this.depth++;
    }

    public void restore() {
        restoreWithFlag(false);
    }

        /**
         * Pops in exact reverse of the push order in saveWithFlag; a change to one order must be
         * mirrored in the other, or every later field is cast from the wrong entry.
         */
        private final void restoreWithFlag(boolean flag) {
        this.session.sessionState.savepoints.pop(flag);
        this.command = (ExecutionContext)this.stack.remove(this.stack
                .size() - 1);
        this.mode = ((Integer)this.stack.remove(this.stack
                .size() - 1)).intValue();
        this.pendingCount = ((Integer)this.stack.remove(this.stack
                .size() - 1)).intValue();
        this
                .scrollable = (Boolean)this.stack.remove(this.stack
                .size() - 1);
        this
                .forwardOnly = (Boolean)this.stack.remove(this.stack
                .size() - 1);
        this.readOnly = (Boolean)this.stack.remove(this.stack
                .size() - 1);
        this.counter = (Number)this.stack.remove(this.stack
                .size() - 1);
        this.paramList = (ParameterList)this.stack.remove(this.stack
                .size() - 1);
        this.cache = (NamedList)this.stack.remove(this.stack
                .size() - 1);
        this.navigators = (NavigatorSlot[])this.stack
            .remove(this.stack.size() - 1);
        this.row = (Object[])this.stack.remove(this.stack
                .size() - 1);
        this.batch = (Object[][])this.stack.remove(this.stack
                .size() - 1);
        this.labels = (Object[])this.stack.remove(this.stack
                .size() - 1);
        this.parameters = (Object[])this.stack
                .remove(this.stack.size() - 1);
        this.values = (Object[])this.stack.remove(this.stack
                .size() - 1);
        this.depth--;
    }

    public void saveSnapshot() {
        saveWithFlag(true);
    }

    public void restoreSnapshot() {
        restoreWithFlag(true);
    }

    /**
     * Saves first, so the previous parameters come back on the matching restore; setArguments
     * replaces them without saving.
     */
    public void setParameters(Object[] parameters) {
        save();
        this.parameters = parameters;
    }

    /**
     * Pushes mode onto the same stack that save uses, so popResultCount must pop it before any
     * restore of an earlier save.
     */
    public void pushResultCount() {
        if (this.stack == null)
            this.stack = new ObjectStack(32, true);
        this.stack.push(NumberMapper.toInteger(this.mode));
    }

    public void popResultCount() {
        this.mode = ((Integer)this.stack.remove(this.stack
                .size() - 1)).intValue();
    }

    public void setArguments(Object[] args) {
        this.parameters = args;
    }

    final NavigatorFactory createNavigator() {
        return new ConnectionNavigator(this.session);
    }

    /**
     * Closes and clears slots from 0 up to the evaluation's navigator depth, capped at the array
     * length; for example, a depth of 10 with 8 slots closes slots 0 to 7.
     */
    final void closeNavigators(ExecutionContext eval) {
        int navigatorsDepth = eval.navigatorDepth;
        if (navigatorsDepth > this.navigators.length)
            navigatorsDepth = this.navigators.length;
        for (int i = 0; i < navigatorsDepth; i++) {
            if (this.navigators[i] != null) {
                this.navigators[i].close();
                this.navigators[i] = null;
            }
        }
    }

    /**
     * Slot 0 is created from the statement on first use and then returned for every later
     * statement until it is cleared.
     */
    public SessionNavigator getNavigator(StatementTemplate stmt) {
        NavigatorSlot slot = this.navigators[0];
        if (slot == null) {
            slot = stmt.createNavigator(this.session);
            this.navigators[0] = slot;
        }
        return (SessionNavigator)slot;
    }

    /**
     * Grows the array to id + 4 when the id is beyond it, so id 8 with 8 slots gives 12 slots; a
     * later navigator with the same id replaces the earlier one.
     */
    public void addNavigator(NavigatorSlot navigator) {
        int id = navigator.getId();
        if (id >= this.navigators.length)
            this.navigators = (NavigatorSlot[])ArrayUtil.resize(this.navigators, id + 4);
        this.navigators[id] = navigator;
    }

    public void removeNavigator(NavigatorSlot navigator) {
        int id = navigator.getId();
        this.navigators[id] = null;
    }

    /**
     * A single buffer is reused and reset on each call, so the previous caller's contents are
     * lost.
     */
    public RecyclableBuffer getBuffer() {
        if (this.buffer == null) {
            this.buffer = new RecyclableBuffer();
        } else {
            this.buffer.reset();
        }
        return this.buffer;
    }

    /**
     * A duplicate column name throws error 5504 before the row changes. Otherwise the row is
     * copied into an array with one slot per column, and the new column's initial value goes at
     * the old column count, so the third column lands at index 2.
     */
    public void addColumn(ColumnSpec column) {
        int offset = this.columnMap.size();
        if (!this.columnMap.put(column.getKey()
                .name, column))
            throw ErrorFactory.forCode(5504);
        Object[] tmp = new Object[this.columnMap.size()];
        ArrayUtil.copy(this.row, tmp, this.row.length);
        this.row = tmp;
        this.row[offset] = column.createValue(this.session);
    }

    /**
     * Only one earlier list is kept, so two nested pushes lose the outermost list; popNamedParams
     * returns to the single saved list.
     */
    public void pushNamedParams(NamedList params) {
        this.savedNamedParams = this.namedParams;
        this.namedParams = params;
    }

    public void popNamedParams() {
        this.namedParams = this.savedNamedParams;
    }

    /**
     * The list is created on first use, and a name that is already present throws error 5504.
     */
    public void addNamedParam(ParameterValue param) {
        if (this.namedParams == null)
            this.namedParams = new NamedList();
        if (this.namedParams.containsKey((
                param.getKey()).name))
            throw ErrorFactory.forCode(5504);
        this.namedParams.put((
                param.getKey()).name, param);
    }

    public void setNamedParams(ParameterValue[] params) {}

    public ParameterValue getNamedParam(String name) {
        if (this.namedParams == null)
            return null;
        return (ParameterValue)this.namedParams.get(name);
    }

    public void removeNamedParam(String name) {
        this.namedParams.remove(name);
    }

    /**
     * Reuses one saved stack, clearing it on each call, then appends all values followed by all
     * types.
     */
    public void saveStack(ObjectStack values, ObjectStack types) {
        if (this.savedState == null) {
            this.savedState = new ObjectStack();
        } else {
            this.savedState.clear();
        }
        this.savedState.addAll(values);
        this.savedState.addAll(types);
    }

    public void clearSavedState() {
        if (this.savedState != null)
            this.savedState.clear();
    }

    public ObjectStack getSavedState() {
        return this.savedState;
    }
}
