package com.lanbeto.platform.management;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Helper to generate help for a management target
 */
final class TargetHelp
{
    private final String m_targetName;
    private final Class<?> m_targetClass;
    private final int m_helpVersion;
    private final ManagementTarget m_targetAnnotation;

    TargetHelp(String targetName, Class<?> targetClass, String[] parameters)
    {
        m_targetClass = targetClass;
        m_targetName = targetName;
        // Figure out which version we want
        m_helpVersion = getHelpVersion(parameters);
        // The target class must carry @ManagementTarget. structuredHelp and generateTargetRecord
        // dereference it.
        m_targetAnnotation = m_targetClass.getAnnotation(ManagementTarget.class);
        assert m_targetAnnotation != null : targetClass.getName() + " is missing the ManagementTarget annotation";
    }

    /**
     * Generate structured help that will be inserted into the specific command
     * section.
     * @return - text for the specific command section
     */
    String structuredHelp()
    {
        // At version 0 a hidden target yields no records at all. From version 1 the visible flag
        // travels in the record, so hidden targets are still emitted.
        if (m_helpVersion == 0 && m_targetAnnotation.visible() == false)
        {
            return ""; // Not visible
        }

        StringBuilder help = new StringBuilder();
        generateTargetRecord(help);

        // getDeclaredMethods returns methods in no particular order, so the order of command
        // records is not fixed.
        for (Method method : m_targetClass.getDeclaredMethods())
        {
            generateCommandRecord(method, help);
        }
        return help.toString();
    }

    /**
     * Generate data about a command and add it to the help records.
     * @param commandMethod - java.lang.Reflect for the command
     * @param help StringBuilder that holds the command help records
     */
    private void generateCommandRecord(final Method commandMethod, StringBuilder help)
    {
        // Methods whose names begin with '$' are skipped before any annotation lookup.
        if (commandMethod.getName().charAt(0) == '$')
        {
            return;
        }
        Command command = commandMethod.getAnnotation(Command.class);
        // && binds tighter than ||. Methods without @Command are always skipped, and hidden
        // commands are skipped only at version 0.
        if (command == null || m_helpVersion == 0 && command.visible() == false) // No annotation, not visible
        {
            return;
        }
        // Determine whether command takes input or output from its parameter types.
        boolean usesInput = false;
        boolean usesOutput = false;

        // Accumulate parameter help
        // Java reflection is limited in what we can glean from the methods so we
        // need to parse the annotations ourselves
        Annotation[][] parameterAnnotations =
            commandMethod.getParameterAnnotations();
        Class<?>[] parameterTypes =
            commandMethod.getParameterTypes();
        StringBuilder parameterHelp = new StringBuilder();
        for (int paramNum = 0; paramNum < parameterTypes.length; paramNum++)
        {
            Class<?> parameterType = parameterTypes[paramNum];
            // InputStream and InputData parameters both count as input. Either one marks the whole
            // command as using input.
            if (parameterType == InputStream.class || parameterType == InputData.class)
            {
                usesInput = true;
            }
            else if (parameterType == OutputData.class)
            {
                usesOutput = true;
            }
            Parameter parameterAnnotation = null;
            // Each parameter has an array of annotations. We walk the array
            // looking for Parameter so we can validate it has the Parameter
            // annotation.
            for (Annotation annotation : parameterAnnotations[paramNum])
            {
                if (annotation.annotationType() == Parameter.class)
                {
                    parameterAnnotation = (Parameter) annotation;
                    break;
                }
            }
            // Every command parameter must carry @Parameter. With assertions off, a missing one
            // reaches parameterHelpStructured as null.
            assert parameterAnnotation != null;
            parameterHelpStructured(commandMethod.getName(), parameterAnnotation,
                parameterType, parameterHelp);
        }
        // Accumulate command information
        help.append(m_targetName);
        // Each field is followed by "^^^", and each record ends with "v^v^\n". Fields are
        // positional. Command, target and parameter records all put the description seventh, so
        // the empty fields here keep the columns aligned.
        help.append("^^^");
        help.append(commandMethod.getName());
        help.append("^^^");
        help.append("^^^");
        help.append("^^^");
        help.append("^^^");
        help.append("^^^");
        help.append(command.description());
        help.append("^^^"); //command description
        if (m_helpVersion >= 1)
        {
            // From version 1, every record repeats the negotiated version number.
            help.append(m_helpVersion);
            help.append("^^^");   //help version
            help.append(command.visible());
            help.append("^^^"); // Version 1 added visible
        }
        if (m_helpVersion >= 2)
        {
            help.append(usesInput); // Version 2 added -i
            help.append("^^^");
        }
        if (m_helpVersion >= 3)
        {
            help.append(usesOutput); // Version 3 added  -o
            help.append("^^^");
            help.append(""); // Version 3 added the unused parameter
            help.append("^^^");
        }
        if (m_helpVersion >= 4)
        {
            // Version 4 added a bunch of reserved fields
            help.append("^^^");
            // This field tells the reader that the command streams its results.
            help.append(command.hasStreamingResults());  // streaming output
            help.append("^^^");
            help.append("^^^");
            help.append("^^^");
            help.append(command.displayName());
            help.append("^^^");
        }
        help.append("v^v^\n");

        // Parameter records go into a separate builder so the command record can come first. That
        // record needs usesInput and usesOutput, which are only known after every parameter has
        // been scanned.
        help.append(parameterHelp);
    }

    /**
     * Generate data about each parameter and add it to the command help
     * @param commandName - name of the command (method name)
     * @param parameterAnnotation - Parameter annotation instance
     * @param parameterType - java.lang.reflect for the parameter
     * @param parameterHelp - data for the parameter readied for the help text
     */
    private void parameterHelpStructured(String commandName,
        Parameter parameterAnnotation, Class<?> parameterType,
        StringBuilder parameterHelp)
    {
        // Determine a display name for the type
        String paramType;
        boolean usesInput = false;
        boolean usesOutput = false;
        if (parameterType.isEnum())
        {
            // Before version 3, the type field lists the constants, for example "[RED, GREEN]".
            // From version 3 it says "Enum", and the constants move to their own field further on.
            if (m_helpVersion >= 3)
            {
                paramType = "Enum"; // Version 3 changed enum to just Enum
            }
            else
            {
                paramType = Arrays.asList(parameterType.getEnumConstants()).toString();
            }
        }
        else if (parameterType == InputStream.class || parameterType == InputData.class)
        {
            paramType = "local filename";
            usesInput = true;
        }
        else if (parameterType == OutputData.class)
        {
            paramType = "local filename";
            usesOutput = true;
        }
        else
        {
            // Dots become spaces, and the greedy ".* " strips everything up to the last space. So
            // "java.lang.String" becomes "String", and "a.b.Outer$Inner" becomes "Outer$Inner".
            paramType = parameterType.getName().replace('.', ' ').replaceAll(".* ", "");
        }

        // Accumulate structured parameter information
        parameterHelp.append(m_targetName);
        parameterHelp.append("^^^");
        parameterHelp.append(commandName);
        parameterHelp.append("^^^");
        parameterHelp.append(parameterAnnotation.name());
        parameterHelp.append("^^^");
        parameterHelp.append(paramType);
        parameterHelp.append("^^^");
        parameterHelp.append(parameterAnnotation.required());
        parameterHelp.append("^^^");
        // The field is empty when no default is provided, so the column count does not change.
        parameterHelp.append((parameterAnnotation.
            defaultValue().provided() ? parameterAnnotation.
                defaultValue().value() : ""));
        parameterHelp.append("^^^");
        parameterHelp.append(parameterAnnotation.description());
        parameterHelp.append("^^^");
        if (m_helpVersion >= 1)
        {
            parameterHelp.append(m_helpVersion);
            parameterHelp.append("^^^");  // Version 1 added this field
            // The parameter record always reports visible as true. Only commands and targets carry
            // a real flag.
            parameterHelp.append(true);   // Always true
            parameterHelp.append("^^^");
        }
        if (m_helpVersion >= 2)
        {
            parameterHelp.append(usesInput); // Version 2 added usesInput
            parameterHelp.append("^^^");
        }
        if (m_helpVersion >= 3)
        {
            parameterHelp.append(usesOutput); // Version 3 added usesOutput
            parameterHelp.append("^^^");
            if (parameterType.isEnum())
            {
                // Non-enum parameters leave this field empty, but the separator below is still
                // written.
                parameterHelp.append(Arrays.asList(parameterType.getEnumConstants()).toString());
            }
            parameterHelp.append("^^^");
        }
        if (m_helpVersion >= 4)
        {
            // Version 4 added a bunch of reserved fields
            parameterHelp.append("^^^");
            parameterHelp.append("^^^");
            parameterHelp.append(parameterAnnotation.supports());
            parameterHelp.append("^^^");
            parameterHelp.append(parameterAnnotation.sensitive());
            parameterHelp.append("^^^");
            parameterHelp.append(parameterAnnotation.displayName());
            parameterHelp.append("^^^");
        }
        parameterHelp.append("v^v^\n");
    }

    /**
     * Generate structured target data. This forms the description of the target as a 'command'
     * @param help - text being assembled
     */
    private void generateTargetRecord(StringBuilder help)
    {
        // Accumulate target information
        help.append(m_targetName);
        // The target name, five empty fields, then the description make seven leading fields. This
        // matches the command and parameter records.
        help.append("^^^");
        help.append("^^^");
        help.append("^^^");
        help.append("^^^");
        help.append("^^^");
        help.append("^^^");
        help.append(m_targetAnnotation.description());
        help.append("^^^"); // description
        if (m_helpVersion >= 1)
        {
            help.append(m_helpVersion);
            help.append("^^^"); // Version 1 added help version
            help.append(m_targetAnnotation.visible());
            help.append("^^^"); // Version 1 added visible
        }
        if (m_helpVersion >= 2)
        {
            // Version 2 added usesInput. A target takes no input
            help.append("false");
            help.append("^^^");
        }
        if (m_helpVersion >= 3)
        {
            // Version 3 added usesOutput. A target returns no output
            // and has no enumerators
            help.append("false");
            help.append("^^^");
            // This is the empty enum-constants field for the target record.
            help.append("^^^");
        }

        if (m_helpVersion >= 4)
        {
            // Descriptions are joined with commas and the trailing comma is removed. CLUSTER and
            // NODE give "Cluster,Node", and an empty list gives "".
            String entities = "";
            for (ManagedEntity managedEntity : m_targetAnnotation.managedEntities())
            {
                entities += managedEntityDescription(managedEntity);
                entities += ",";
            }
            int index = entities.lastIndexOf(",");
            if (index != -1)
            {
                entities = entities.substring(0, index);
            }

            // Version 4 added a bunch of reserved fields
            help.append(entities);
            help.append("^^^");
            help.append("^^^");
            help.append("^^^");
            help.append("^^^");
            help.append(m_targetAnnotation.displayName());
            help.append("^^^");
        }
        help.append("v^v^\n");
    }

    /**
     * Get the version from a set of command paramaters.
     * If no version is found or an invalid version is found, default is 0.
     * @param params - parameters
     * @return version number
     */
    private int getHelpVersion(String[] params)
    {
        int version = 0;
        // Only the first "version" token counts, and its value is the next parameter. If that
        // parameter is missing or not an integer, the version stays 0. Values above 4 are clamped,
        // so "7" gives 4. Negative values are not clamped.
        for (int paramNum = 0; paramNum < params.length; paramNum++)
        {
            if (params[paramNum].equals("version"))
            {
                paramNum++;
                if (paramNum < params.length)
                {
                    try
                    {
                        version = Integer.parseInt(params[paramNum]);
                    }
                    catch (NumberFormatException e)
                    {}
                }
                break;
            }
        }

        if (version > 4)
        {
            // 4 is the current max
            version = 4;
        }
        return version;
    }

    private String managedEntityDescription(ManagedEntity managedEntity)
    {
        String description;
        switch (managedEntity)
        {
            case CLUSTER:
                description = "Cluster";
                break;
            case AVAILABILITY_ZONE:
                description = "Availability Zone";
                break;
            case PARTITIONS:
                description = "Partitions";
                break;
            case NODE:
                description = "Node";
                break;
            case CONFIGURATION:
                description = "Configuration";
                break;
            case ENGINE:
                description = "Engine";
                break;
            case CONTAINERS:
                description = "Containers";
                break;
            case ADAPTERS:
                description = "Adapters";
                break;
            case DYNAMIC_VARIABLES:
                description = "Dynamic Variables";
                break;
            case OPERATORS:
                description = "Operators";
                break;
            case QUERY_TABLES:
                description = "Query Tables";
                break;
            case STREAMS:
                description = "Streams";
                break;
            case METRICS:
                description = "Metrics";
                break;
            case MODELS:
                description = "Models";
                break;
            case NAMED_CACHES:
                description = "Named Caches";
                break;
            case SECURITY:
                description = "Security";
                break;
            case TUNING:
                description = "Tuning";
                break;
            case WEB_ENDPOINTS:
                description = "Web Endpoints";
                break;
            case NOT_AVAILABLE:
            default:
                // NOT_AVAILABLE, and any constant without a case here, maps to "Not Available".
                // When assertions are on, an unlisted constant fails the assertion.
                assert managedEntity.equals(ManagedEntity.NOT_AVAILABLE) : managedEntity; description = "Not Available";
                break;
        }
        return description;
    }
}
