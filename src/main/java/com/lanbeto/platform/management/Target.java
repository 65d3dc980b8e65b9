package com.lanbeto.platform.management;

import com.lanbeto.internal.Pinned;
import com.lanbeto.ktvm.transaction.DeadlockError;
import com.lanbeto.platform.DeleteTrigger;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.swbuiltin.AdminReport;
import com.lanbeto.platform.switchadmin.CommandStatus;
import com.lanbeto.platform.switchadmin.JavaCommand;
import com.tibco.ep.dtm.management.ColumnType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extend this class to create an administration command target. When a command
 * is issued to a registered Target, the target method annotated with
 * {@link Command} whose name matches the command is executed with the given
 * parameters, returning execution status results when complete.
 *
 * A concrete class extending this class will look like this:
 *
 * <pre>
 *   {@literal @}ManagementTarget(name = "FooTarget")
 *   public class FooTarget extends Target
 *   {
 *       {@literal @}Command
 *       public void someCommand(
 *            {@literal @}Parameter(required = true) String sParam,
 *            {@literal @}Parameter Integer iParam) {
 *           // do stuff
 *       }
 *   }
 * </pre>
 *
 * You must register the target to make it visible:
 *
 * <pre>
 *       Target.register(FooTarget.class);
 * </pre>
 *
 */
public class Target
    extends JavaCommand
    implements DeleteTrigger {

    static final Charset ResultsCharset = StandardCharsets.ISO_8859_1; //NOPMD

    private AdminReport m_adminReport = null;
    private CommandStatus m_commandStatus = CommandStatus.CommandInProgress; //NOPMD
    private long m_numColumns = 0; //NOPMD
    private boolean m_async = false; //NOPMD: false positive

    private boolean m_hasInputStreams = false;
    private boolean m_hasOutputStreams = false;
    @ByReference
    private final ArrayList<InputStream> m_inputStreams = new ArrayList<>();
    @ByReference
    private final HashMap<String, OutputData> m_outputData = new HashMap<>();
    /**
     * Buffered rows of non-async commands, one list per target instance under
     * ManagedObject.hashCode(this). execute removes the entry in its finally block, so a list
     * lives only for one execute call; addRow and collectResults create it on first use.
     */
    private static final Map<Integer, ArrayList<String[]>> m_rowData = new ConcurrentHashMap<>();

    /**
     * @see com.lanbeto.platform.DeleteTrigger#uponDelete()
     */
    @Override
    public void uponDelete() {
        // The report belongs to this target and is deleted with it.
        if (m_adminReport != null) {
            ManagedObject.delete(m_adminReport);
            m_adminReport = null;
        }
    }

    /**
     * Register a target class.
     *
     * @param targetClass The target definition.
     * @throws TargetError If there is a problem with the target class
     */
    public static void register(final Class<?> targetClass)
        throws TargetError {

        // getTargetName rejects a class lacking @ManagementTarget or not extending Target before
        // audit runs.
        final String targetName = getTargetName(targetClass);
        audit(targetClass, targetName);

        // The Factory is looked up by target name under a write lock and created if absent.
        KeyManager<Factory> keyManager = new KeyManager<>();
        KeyQuery<Factory> keyQuery = keyManager.createKeyQuery(Factory.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", targetName);
        keyQuery.defineQuery(keyFieldValueList);
        Factory factory = keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        assert factory != null;

        // Registering the same name again replaces the class and adds to the reference count.
        factory.setClass(targetClass);
        factory.incrementReferenceCount();
    }

    /**
     * Unregister a target class.
     *
     * @param targetName the name used at time of registration
     * @return true if a target was unregistered, false if no target was unregistered
     */
    public static boolean unregister(String targetName) {

        KeyManager<Factory> keyManager = new KeyManager<>();
        KeyQuery<Factory> keyQuery = keyManager.createKeyQuery(Factory.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", targetName);
        keyQuery.defineQuery(keyFieldValueList);
        Factory factory = keyQuery.getSingleResult(LockMode.WRITELOCK);

        if (factory != null) {
            // The Factory is deleted only when decrementReferenceCount returns true; true is
            // returned whenever a Factory was found, even if it remains.
            if (factory.decrementReferenceCount()) {
                ManagedObject.delete(factory);
            }
            return true;
        }

        return false;
    }

    ///////////////////////
    // Protected methods //
    ///////////////////////

    /**
     * A command has been completed. This indicates that execution of the command
     * target method has been completed and is not associated with the success or
     * failure of the command.
     */
    protected final void commandComplete() {
        // Captured before the status is overwritten with CommandCompleted; a command that already
        // failed registers no output files, since commandFailed deleted them.
        boolean failed = m_commandStatus == CommandStatus.CommandFailed;
        // Results are collected first because update sends them together with the completed
        // status.
        byte[] results = collectResults();
        m_commandStatus = CommandStatus.CommandCompleted;
        update(m_commandStatus, results, "");

        if (!failed && m_hasOutputStreams) {
            processOutputParameterResults();
        }

        if (m_hasInputStreams) {
            closeInputStreams();
        }
    }

    private byte[] collectResults() {
        // An async command has already sent every row through update, and a target without columns
        // has no report, so both yield no bytes. computeIfAbsent gives an empty list when no row
        // was added.
        if (!m_async && m_adminReport != null) {
            ArrayList<String[]> rows = m_rowData.computeIfAbsent(ManagedObject.hashCode(this), k -> new ArrayList<>());
            assert rows != null : "null row data list";
            return Encoder.encodeRows(m_adminReport, rows);
        } else {
            return new byte[0];
        }
    }

    /**
     * Close failures are ignored so every stream is still attempted and the list is always
     * cleared.
     */
    @Pinned
    private void closeInputStreams() {
        for (InputStream inputStream : m_inputStreams) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (java.io.IOException e) { //NOPMD
                    // Ignore close failure
                }
            }
        }
        m_inputStreams.clear();
    }

    @Pinned
    private void cleanupOutputData() {
        // On failure the node files are closed and deleted; an IOException on one file skips its
        // delete but not the remaining files.
        for (OutputData outputData : m_outputData.values()) {
            try {
                outputData.outputStream().close();
                Files.delete(outputData.nodeFilePath());
            } catch (java.io.IOException e) { //NOPMD - Ignore these failures
            }
        }
        m_outputData.clear();
    }


    /**
     * Provide the status of a command that has failed
     * @param message The error message for the failed command
     */
    protected final void commandFailed(final String message) {
        // A failed command reports no rows, even rows already added.
        m_commandStatus = CommandStatus.CommandFailed;
        update(m_commandStatus, new byte[0], message);

        if (m_hasInputStreams) {
            closeInputStreams();
        }
        if (m_hasOutputStreams) {
            cleanupOutputData();
        }
    }

    /**
     * Provide status for a command that is still in progress
     * @param message Text of status
     */
    protected final void status(final String message) {
        // Null or empty messages are dropped without sending anything.
        if (message == null || message.isEmpty()) {
            return;
        } else {
            statusMessage(message);
        }
    }

    /**
     * Set the column names for the response
     *
     * @param columnNames Array of column names
     * @throws TargetError If called twice or if no column names are provided
     * @deprecated
     * Use {@link #setColumns(List columnInfo)} instead.
     */
    @Deprecated
    protected final void setColumnNames(final String[] columnNames) throws TargetError {
        // Each target instance sets its columns once, through any one of the setColumnNames or
        // setColumns overloads; m_numColumns then fixes the row width for addRow.
        if (m_adminReport != null) {
            throw new TargetError("setColumnNames called twice");
        }
        if (columnNames.length == 0) {
            throw new TargetError("zero column names provided");
        }
        m_adminReport = new AdminReport();
        m_adminReport.setHeader(columnNames);
        m_numColumns = columnNames.length;
    }

    /**
     * Set the column names for the response
     *
     * @param columnNames List of column names
     * @throws TargetError If called twice or if no column names are provided
     * @deprecated
     * Use {@link #setColumns(List columnInfo)} instead.
     */
    @Deprecated
    protected final void setColumnNames(final List<String> columnNames) throws TargetError {
        if (m_adminReport != null) {
            throw new TargetError("setColumnNames called twice");
        }
        if (columnNames.size() == 0) {
            throw new TargetError("zero column names provided");
        }
        m_adminReport = new AdminReport();
        m_adminReport.setHeader(columnNames.toArray(new String[0]));
        m_numColumns = columnNames.size();
    }

    /**
     * Sets the column names and column types for response.
     *
     * @param columnNames List of column names
     * @param columnTypes List of column types
     * @throws TargetError If the numbers of column names and column types are mismatched
     * @deprecated No longer needed with ColumnInfo --
     * Use {@link #setColumns(List columnInfo)} instead.
     */
    @Deprecated
    protected final void setColumns(final List<String> columnNames,
                                    final List<ColumnType> columnTypes) {
        if (m_adminReport != null) {
            throw new TargetError("setColumns called twice");
        }

        final long numColumns = columnNames.size();
        if (numColumns == 0) {
            throw new TargetError("zero column names provided");
        }
        else if (numColumns != columnTypes.size()) {
            throw new TargetError("mismatched number of column names types");
        }
        m_numColumns = numColumns;
        m_adminReport = new AdminReport();
        int[] columnTypeValues = new int[Math.toIntExact(numColumns)];
        String[] columnUniqueIds = new String[Math.toIntExact(numColumns)];
        int index = 0;
        for (ColumnType columnType : columnTypes) {
            // Columns set this way carry no parameter name, so each unique id is "".
            columnUniqueIds[index] = "";
            columnTypeValues[index++] = columnType.asInt();
        }
        m_adminReport.setColumns(columnNames.toArray(new String[0]),
                                 columnTypeValues,
                                 columnUniqueIds);
    }

    /**
     * Sets the column information --
     * column names, column types, and parameter names.
     *
     * @param columns List of column information items
     * @throws TargetError If called twice or if no columns are provided
     */
    protected final void setColumns(final List<ColumnInfo> columns) throws TargetError {
        if (m_adminReport != null) {
            throw new TargetError("setColumnInfo called twice");
        }

        final long numColumns = columns.size();
        if (numColumns == 0) {
            throw new TargetError("zero column names provided");
        }
        m_numColumns = numColumns;
        m_adminReport = new AdminReport();
        String[] columnNames = new String[Math.toIntExact(numColumns)];
        int[] columnTypes = new int[Math.toIntExact(numColumns)];
        String[] columnUniqueIds = new String[Math.toIntExact(numColumns)];
        int index = 0;
        for (ColumnInfo columnInfo : columns) {
            columnNames[index] = columnInfo.getName();
            columnTypes[index] = columnInfo.getType().asInt();
            // An empty string stands for a column with no parameter name.
            columnUniqueIds[index] = columnInfo.getParameterName().orElse("");
            index++;
        }
        m_adminReport.setColumns(columnNames, columnTypes, columnUniqueIds);
    }

    /**
     * Add a row of data to the results
     *
     * @param columnValues Array of strings representing each column's content
     * @throws TargetError If no columns were set, or if the number of values does not match the number of columns
     */
    protected final void addRow(final String[] columnValues) throws TargetError {
        if ( m_adminReport == null ) {
            throw new TargetError("addRow called without calling setColumns");
        } else if (columnValues.length != m_numColumns) { //NOPMD: heuristics not smart enough
            throw new TargetError("addRow: number of values (" +
                    columnValues.length + ") does not match number of columns (" + m_numColumns + ")"); //NOPMD
        } else if (m_async == false) {
            ArrayList<String[]> rows = m_rowData.computeIfAbsent(ManagedObject.hashCode(this),
                                                                 k -> new ArrayList<>());
            rows.add(columnValues);
        } else {
            byte[] encodedRow = Encoder.encodeRow(m_adminReport, columnValues);
            update(m_commandStatus, encodedRow, "");
        }
    }

    /**
     * Executes the designated command.
     *
     * @param parameters Array of parameter name/value pairs
     */
    protected final void execute(final String[] parameters) {
        // "structuredhelp" is answered before command lookup, so no @Command method of that name
        // is needed; helpStructured completes the command itself.
        if ( commandName.equals("structuredhelp") ) {
            helpStructured(parameters);
            return;
        }

        // Validate that the command exists. If it does,
        // retrieve the Method. If not, throw an exception.
        final Method method;
        final Object[] args;
        try {
            method = validateMethod();

            // Check access before continuing. Do not want to take additional resources more than
            // once or to process other parameters prior to determining whether the command will
            // ultimately be allowed by the caller's role.
            commandAccessCheck();

            // Process the parameters passed by the caller. If the return value is null, it means
            // some resources were needed and will be requested. This method, having
            // populated resourcesNeeded, will be invoked once more when all of the resource data has
            // arrived, so this invocation ends here.
            args = processParameters(method, parameters);
            if (args == null && resourcesNeeded != null) {
                return;
            }
        } catch ( final TargetError te ) {
            commandFailed(te.getMessage());
            return;
        }

        // Invoke the command method; on failure, report the cause.
        try {
            method.setAccessible(true);
            method.invoke(this, args);
            // Still in progress after invoke means the command method returned without calling
            // commandComplete or commandFailed and will finish later; rows it added so far were
            // only buffered and are sent now.
            if (m_commandStatus == CommandStatus.CommandInProgress) {
                // m_async is set before the buffered rows are replayed so that addRow takes its
                // sending branch; while it is still false each replayed row would be appended to
                // the very list being iterated.
                m_async = true; // late arriving rows
                // Process sync rows if any
                ArrayList<String[]> rows = m_rowData.get(ManagedObject.hashCode(this));
                if (rows != null) {
                    for (String[] row : rows) {
                        addRow(row);
                    }
                }
            }
        } catch (InvocationTargetException ex) {
            String reason = "InvocationTargetException: ";
            Throwable cause = ex.getCause();
            if (cause != null) {
                if (cause instanceof DeadlockError) {
                    // Cannot deal with DeadlockError here.
                    throw (Error)cause;
                }
                // The stack trace is appended to the cause's message so the failure report shows
                // where it was thrown.
                reason = cause.getMessage();

                StringWriter stringWriter = new StringWriter();
                PrintWriter pw = new PrintWriter(stringWriter);

                cause.printStackTrace(pw);
                reason += stringWriter.toString();
            } else {
                reason += ex.getMessage();
            }
            setAbortFlag();
            commandFailed(reason);
        } catch (Exception ex) {
            ex.printStackTrace(); // in case some other monkey business went down
            setAbortFlag();
            commandFailed(ex.getMessage());
        } finally {
            // Release any resources if allocated
            m_rowData.remove(ManagedObject.hashCode(this));
        }
    }

    /**
     * Return the principal name of the current user, if authenticated.
     *
     * @return The authenticated user's principal name; null if the user is not
     *         authenticated.
     */
    protected final String getActivePrincipalName() {
        // An empty principal name is treated the same as none.
        String result = getCurrentPrincipalName();
        if (result == null || result.length() == 0) {
            result = null; // NULL signifies no active user
        }
        return result;
    }

    ///////////////////////
    // JavaCommand APIs  //
    ///////////////////////

    /**
     * @see com.lanbeto.platform.switchadmin.JavaCommand#commandVisible(java.lang.String)
     */
    @Override
    public final boolean commandVisible(String commandName) {
        // Only @Command methods declared on the concrete class count; no match means not visible.
        for (Method method : this.getClass().getDeclaredMethods()) {
            if ( method.getAnnotation(Command.class) != null ){
                if (method.getName().equals(commandName)) {
                    Command command = method.getAnnotation(Command.class);
                    return command != null && command.visible();
                }
            }
        }

        return false;
    }

    /**
     * If a target is executing asynchronous, and
     * the administration client unexpectedly disconnects,
     * this method is called.
     */
    protected void disconnected() {
        // do nothing
    }


    ////////////////////
    // Static helpers //
    ////////////////////

    /**
     * Convenience method to get the target name
     *
     * @param targetClass The target class
     * @return The target name
     */
    private static String getTargetName(final Class<?> targetClass) {
        final ManagementTarget adminTarget = targetClass.getAnnotation(ManagementTarget.class);
        if ( adminTarget == null ) {
            throw new TargetError(
                "Missing ManagementTarget annotation on type " +
                targetClass.getName() + ". ");
        } else if ( !Target.class.isAssignableFrom(targetClass) ) {
            throw new TargetError(
                targetClass.getName() + " does not extend " + Target.class.getName());
        }
        return adminTarget.name();
    }

    /**
     * Validate the command, to:
     * - exist in the target
     *
     * @throws TargetError If the command does not exist
     * @return The command method if it exists
     */
    private Method validateMethod() {
        // Only methods declared on the concrete class are searched, public or not, which is why
        // execute calls setAccessible. With overloaded names the first one returned wins, and
        // getDeclaredMethods has no fixed order.
        for (Method method : this.getClass().getDeclaredMethods()) {
            if ( method.getAnnotation(Command.class) != null ) {
                if (method.getName().equals(this.commandName)) {
                    return method;
                }
            }
        }

        throw new TargetError(
            "command '" + this.commandName +
            "' not found in target '" + this.targetName + "'");
    }

    /**
     * Verify that the caller is allowed to invoke the command.
     *
     */
    private void commandAccessCheck() {
        // Manage the principals
        String currentUser = this.getActivePrincipalName();

        if (!checkAccess(currentUser, this.targetName, this.commandName)) {
            throw new TargetError( "User \"" + currentUser + "\" does not have execute privileges for the " +
                                   "\"" + this.commandName + " " + this.targetName + "\" command");
        }
    }

    /**
     * For each incoming parameter, go through each parameter of the
     * command and do the matchup. If all parameters of the command are
     * not matched, throw an error. If any parameters in the incoming
     * command are not matched, throw an error.
     *
     * @param method The method being invoked for the command
     * @param parameters The user input parameters
     * @throws TargetError For any error condition
     * @return Array of processed parameters, to be passed into the java bean
     */
    private Object[] processParameters(final Method method, final String[] parameters) {
        final Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        final Class<?>[] parameterTypes = method.getParameterTypes();
        Object [] args = new Object[parameterTypes.length]; // parameters whose data will be passed to the target variable
        ArrayList<String> resources = new ArrayList<>();
        ArrayList<OutputDataParameterWrapper> outputDataParams = new ArrayList<>();
        int resourcesOffset = 0;

        // First, gather all of the parameter data into a hashtable
        HashMap<String, String> paramap = new HashMap<>(); // parameter name -> parameter value
        int parameterIndex = 0;
        // Parameters arrive as alternating name and value; a repeated name keeps its last value.
        while (parameterIndex < parameters.length) {
            paramap.put(parameters[parameterIndex++], parameters[parameterIndex++]);
        }

        boolean readingStdin = false;

        // Process all of the @Parameter annotated parameters.
        for (int i=0; i < parameterTypes.length; i++) {
            Parameter pp = null; // reset to null and fill as appropriate
            for (Annotation annotation : parameterAnnotations[i]) {
                if (annotation.annotationType() == Parameter.class) {
                    pp = (Parameter)annotation;
                }
            }

            // null should never be encountered, as the audit would have failed in that case
            String name = pp.name();
            String value = paramap.get(name);

            // Each matched name is removed so that whatever remains afterwards is an unknown
            // parameter. A default applies only when the name was not supplied at all.
            if (value != null) {
                paramap.remove(name);
            } else if (pp.defaultValue().provided()) {
                // Not supplied, but a default value exists, so use it.
                value = pp.defaultValue().value();
            } else if (pp.required()) {
                // No value found but value is required
                throw new TargetError("required parameter --" + pp.name() + " missing");
            }

            // Convert the parameter to the appropriate type
            Class type = parameterTypes[i];
            try {
                // An optional parameter that was neither supplied nor defaulted is passed as null.
                if (value == null) {
                    args[i] = null;
                } else if (type == String.class) {
                    args[i] = value;
                } else if (type.isEnum() ) {
                    // Enum.valueOf matches constant names exactly, case included; a mismatch is
                    // reported with the list of constants.
                    @SuppressWarnings({ "unchecked", "rawtypes" })
                    Enum enumValue = Enum.valueOf(type, value);
                    args[i] = enumValue;
                } else if (type == Boolean.class) {
                    // Any other text, such as "yes" or "1", is rejected rather than read as false.
                    if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                        args[i] = Boolean.valueOf(value);
                    } else {
                        throw new IllegalArgumentException("Not a valid boolean value. Supported values are 'true' and 'false'.");
                    }
                } else if (type == Character.class) {
                    args[i] = value.charAt(0);
                } else if (type == Integer.class) {
                    args[i] = Integer.parseInt(value);
                } else if (type == Byte.class) {
                    args[i] = Byte.parseByte(value);
                } else if (type == Short.class) {
                    args[i] = Short.parseShort(value);
                } else if (type == Long.class) {
                    args[i] = Long.parseLong(value);
                } else if (type == Float.class) {
                    args[i] = Float.parseFloat(value);
                } else if (type == InputStream.class || type == InputData.class) {
                    m_hasInputStreams = true;
                    // A value of "-" (stdin, per the error below) may be given to at most one
                    // stream parameter per command.
                    if (value.equals("-")) {
                        if (readingStdin) {
                            throw new TargetError("Reading stdin more than once is not supported");
                        }
                        readingStdin = true;
                    }
                    // resourceData holds name/value pairs in the order the names were requested,
                    // so each stream parameter takes its data at resourcesOffset + 1 and advances
                    // by 2; with two stream parameters the data sit at indices 1 and 3.
                    if (resourceData.length > 0) {
                        assert resourceData.length > resourcesOffset + 1 : resourceData.length + ":" + resourcesOffset;
                        final String currentResourceData = resourceData[resourcesOffset + 1];
                        InputStream inputStream;
                        if (!isResourceInFile(currentResourceData)) {
                            inputStream = new ByteArrayInputStream(currentResourceData.getBytes(StandardCharsets.UTF_8));
                        } else {
                            String resourceFile = getResourceFilePath(currentResourceData);

                            try {
                                inputStream = new java.io.FileInputStream(resourceFile);
                            } catch (java.io.IOException e) {
                                throw new TargetError("Unable access the data for " +
                                                      resourceData[resourcesOffset] +
                                                      "in file " + resourceFile + ": " + e.getMessage());
                            }
                        }
                        if (type == InputData.class) {
                            args[i] = new InputData(getResourceFileName(value), inputStream);
                        } else {
                            args[i] = inputStream;
                        }
                        // Every opened stream is recorded so commandComplete or commandFailed
                        // closes it.
                        m_inputStreams.add(inputStream);
                        resourcesOffset += 2;
                    } else {
                        resources.add(value);
                    }
                } else if (type == OutputData.class) {
                    m_hasOutputStreams = true;
                    outputDataParams.add(new OutputDataParameterWrapper(i, value));
                } else {
                    assert type == Double.class : type;
                    args[i] = Double.parseDouble(value);
                }
            } catch (final NumberFormatException ex) {
                // NumberFormatException extends IllegalArgumentException, so this handler must
                // stay ahead of the one below or numeric errors would get the generic message.
                throw new TargetError("Invalid numeric format '" + value + "' for parameter '" + name + "': " +
                                      ex.getMessage());
            } catch (final IllegalArgumentException | StringIndexOutOfBoundsException ex) {
                if (type.isEnum()) {
                    throw new TargetError("Illegal argument '" + value + "' for parameter '" + name + "': " +
                                          "Must be one of " + Arrays.asList(type.getEnumConstants()));
                }
                throw new TargetError("Illegal argument '" + value + "' for parameter '" + name + "': " +
                                      ex.getMessage());
            }
        }

        if (!paramap.isEmpty()) {
            throw new TargetError("invalid parameter(s): " + paramap.toString());
        }

        if (resources.size() > 0) {
            resourcesNeeded = resources.toArray(new String[resources.size()]);
            // Returning 'null' means that the resources were requested. execute
            // will be called a second time once the resource data has arrived,
            // and resourceData will then be non-empty.
            return null;
        }

        // Output files are created only once no resources are pending, so the first pass that
        // returns null never leaves files in the cache.
        if (outputDataParams.size() != 0) {

            args = processOutputParameters(outputDataParams, args);
        }

        return args;
    }

    private static void audit(final Class<?> targetClass,
                              final String targetName)
        throws TargetError {
        String error = "";

        // getDeclaredMethods covers the methods command lookup and help search, public or not. All
        // problems are gathered into one message and thrown together.
        for (Method m : targetClass.getDeclaredMethods()) {
            if (m.getAnnotation(Command.class) != null) {
                Annotation[][] paa = m.getParameterAnnotations();
                Class<?>[] paramClasses = m.getParameterTypes();

                for (int i=0; i < paramClasses.length; i++) {
                    Parameter pp = null;
                    Class<?> paramClass = paramClasses[i];

                    // This list must match the conversions in processParameters, whose final
                    // branch treats every remaining type as Double.
                    if (paramClass != String.class &&
                        !paramClass.isEnum() &&
                        paramClass != Boolean.class &&
                        paramClass != Character.class &&
                        paramClass != Integer.class &&
                        paramClass != Byte.class &&
                        paramClass != Short.class &&
                        paramClass != Long.class &&
                        paramClass != Float.class &&
                        paramClass != Double.class &&
                        paramClass != InputStream.class &&
                        paramClass != InputData.class &&
                        paramClass != OutputData.class ) {
                        error += "Unsupported parameter type " + paramClass.getName() +
                                 " in method " + m.getName() + ". ";
                    }
                    for (Annotation pa : paa[i]) {
                        if (pa.annotationType() == Parameter.class) {
                            pp = (Parameter)pa;
                        }
                    }
                    if (pp == null) {
                        error += "Missing @Parameter annotation on parameter of type " + paramClass.getName() +
                                 " in method " + m.getName() + ". ";
                    } else {
                        // Some additional tests for the IOSupport parameters.
                        if (pp.supports() != IOSupport.DEFAULT) {
                            error += auditIOSupport(m.getName(), paramClass, pp);
                        }
                    }
                }
            }
        }

        if (!error.isEmpty()) {
            throw new TargetError("Admin target " + targetName + " failed audit: " + error);
        }
    }

    private static String auditIOSupport(final String methodName,
                                         final Class<?> type,
                                         final Parameter parameter) {
        String error = "";

        // First, only InputStream and OutputData parameter types are allowed to specify an IOSupport.
        if (type != InputStream.class && type != OutputData.class) {
            error += "@Parameter IOSupport is not allowed for parameter type " + type.getName() +
                     " in method " + methodName + ". ";
        } else if (type == OutputData.class && parameter.supports() != IOSupport.FILE) {
            error += "@Parameter IOSupport." + parameter.supports().name() +
                     " is not allowed for parameter type " + type.getName() + " in method " + methodName + ". ";
        }

        return error;
    }

    /**
     * Example: "a/b\\c.txt" gives "c.txt"; a name with no separator is returned unchanged.
     */
    private String getResourceFileName(String resourcePath) {

        // The path may use either Unix or Windows separators, so take the
        // part after the last separator of either kind.
        char WindowsSeparator = '\\';
        char UnixSeparator = '/';
        int lastUnixPos = resourcePath.lastIndexOf(UnixSeparator);
        int lastWindowsPos = resourcePath.lastIndexOf(WindowsSeparator);
        int lastPos = Math.max(lastUnixPos, lastWindowsPos);
        String fileName = resourcePath;

        if (lastPos >= 0) {
            assert resourcePath.length() > lastPos;
            fileName = resourcePath.substring(lastPos + 1);
        }

        return fileName;
    }

    private Object[] processOutputParameters(ArrayList<OutputDataParameterWrapper> outputParameters,
                                             Object[]args) {
        assert (outputParameters.size() < args.length);

        // Go through the file/output stream parameters in the Collection and process them.
        for (OutputDataParameterWrapper parameterWrapper : outputParameters) {
            // Each output file name is used as the key for its OutputData, so it may appear only once.
            if (m_outputData.containsKey(parameterWrapper.m_outputFileName)) {
                throw new TargetError("Output file name '" + parameterWrapper.m_outputFileName +
                                      "' may not used more than once per command");
            }

            // Get an OutputStream to the node, using the file path.
            File requestFileDirectory = new File("system/administration-file-cache");

            if (!requestFileDirectory.exists()) {
                requestFileDirectory.mkdirs();
            }
            assert(requestFileDirectory.isDirectory());

            // Need to make sure the last part of the name does not split across multiple directories.
            String outputFileName = getResourceFileName(parameterWrapper.m_outputFileName);
            Path localOutputFilePath = java.nio.file.Paths.get("system/administration-file-cache", outputFileName);
            File localOutputFile = localOutputFilePath.toFile();
            if (localOutputFile.exists() && !localOutputFile.isFile()) {
                throw new TargetError("'" + parameterWrapper.m_outputFileName + "' is an invalid file name");
            }

            // An existing file is never overwritten: "out.txt" becomes "out.txt-1", then
            // "out.txt-1-1", until the name is free. The requested name stays the map key and the
            // destination.
            while (localOutputFile.exists()) {
                outputFileName += "-1";
                localOutputFilePath = java.nio.file.Paths.get("system/administration-file-cache", outputFileName);
                localOutputFile = localOutputFilePath.toFile();
            }

            OutputData outputData;
            try {
                // CREATE_NEW fails if the file appeared after the loop checked it, and that
                // failure is reported as a TargetError.
                outputData = new OutputData(parameterWrapper.m_outputFileName, localOutputFilePath,
                                            Files.newOutputStream(localOutputFilePath, StandardOpenOption.CREATE_NEW));
                assert(outputData.outputStream() != null);
            } catch (java.io.IOException ex) {
                throw new TargetError("Error creating node temporary file for " + parameterWrapper.m_outputFileName +
                                      ": " + ex.getMessage());
            }

            // Put them in correct order.
            assert(parameterWrapper.m_argIndex < args.length);
            args[parameterWrapper.m_argIndex] = outputData;
            m_outputData.put(parameterWrapper.m_outputFileName, outputData);
        }

        return args;
    }

    @Pinned
    private void processOutputParameterResults() {
        // On success the files stay in the cache and are registered under their requested
        // destination, then flushed and closed.
        for (OutputData outputData : m_outputData.values()) {
            addOutputFile(outputData.destination(), outputData.nodeFilePath().toFile().toString());
            try {
                outputData.outputStream().flush();
                outputData.outputStream().close();
            } catch (java.io.IOException e) {
                // Problems closing here won't change anything...
            }
        }
    }

    private void helpStructured(String[] parameters) {
        String help = new TargetHelp(this.targetName, this.getClass(), parameters).structuredHelp();
        if (!help.isEmpty()) {
            status(help);
        }
        commandComplete();
    }



    /**
     * Holds a parameter's argument position and requested file name until processOutputParameters
     * creates the file.
     */
    private static class OutputDataParameterWrapper {
        final int m_argIndex;
        final String m_outputFileName;
        OutputDataParameterWrapper(int argIndex, String outputFileName) {
            m_argIndex = argIndex;
            m_outputFileName = outputFileName;
        }
    }

}
