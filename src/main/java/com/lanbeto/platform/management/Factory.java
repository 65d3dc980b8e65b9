package com.lanbeto.platform.management;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.NativeRuntime;
import com.lanbeto.platform.switchadmin.JavaCommandFactory;
import com.lanbeto.platform.switchadmin.OperationFailed;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.logging.Logger;

/**
 * Hosts a single target class, creating its command objects by reflection and reference-counting
 * the target registrations.
 */
class Factory extends JavaCommandFactory {

    private String m_className = null;
    private boolean m_visible = true;

    /*
     * A simple reference count of the target registrations for this
     * factory; it is only deleted when the last one is going away.
     */
    private long  m_referenceCount = 0;


    Factory(String targetName) { super(targetName); }

    /*
     * Needed in the low level factory to create an instance of the command
     * target class being hosted by the factory.
     */
    void setClass(Class<?> targetClass) {
        if (m_className != null) {
            assert m_className.equals(targetClass.getName()) :
                (this + ":" + targetClass.getName());
        } else {
            m_className = targetClass.getName();
        }
        setPublicVisibility(targetClass);
    }


    /*
     * Create an object of the high level target class hosted by this factory.
     */
    @Override
    protected Target createCommand(String className) throws OperationFailed {
        Target target;
        Class<?> clazz;
        try {
            clazz = Class.forName(m_className);
        } catch (ClassNotFoundException e) {
            String errorMessage = "ClassNotFoundException in Factory::" +
                "createCommand for class " + m_className;
            Logger log = Logger.getLogger("");
            log.warning(errorMessage);
            throw new OperationFailed(errorMessage);
        }
        try {
            // Create the object using the common zero arg constructor.
            Constructor< ? > targetConstructor = clazz.getDeclaredConstructor();
            targetConstructor.setAccessible(true);
            // A class that is not a Target fails this cast, and the generic Exception branch
            // reports it.
            target = (Target)targetConstructor.newInstance();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            OperationFailed op = new OperationFailed();
            op.reason = "InvocationTargetException: ";
            if (cause != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                cause.printStackTrace(pw);
                op.reason += sw.toString();
            } else {
                op.reason += e.getMessage();
            }
            throw op;
        } catch (Exception e) {
            OperationFailed op = new OperationFailed();
            op.reason = "Exception: " + e.getMessage();
            throw op;
        }
        return target;
    }

    protected void deleteCommand(InOutParameter<com.lanbeto.platform.switchadmin.Command> command) {
        Target commandTarget = (Target)command.getValue();
        ManagedObject.delete(commandTarget);
    }

    /*
     * Audit the command target methods to ensure that access control
     * rules have been specified for each method.
     */
    protected void audit() throws OperationFailed {

        assert m_className != null: this;

        Class<?> theClass;

        try {
            theClass = Class.forName(m_className);
        } catch (ClassNotFoundException e) {
            String errorMessage =
                "ClassNotFoundException in Factory::" +
                "audit() for class [" + m_className + "]";
            Logger log = Logger.getLogger("");
            log.warning(errorMessage);
            throw new OperationFailed(errorMessage);
        }

        // Retrieve this class's ManagementTarget annotation.
        ManagementTarget mt =
            theClass.getAnnotation(ManagementTarget.class);

        if (mt == null) {
            String errorMessage =
                "management target annotation not found " +
                "for class [" + m_className + "]";
            Logger log = Logger.getLogger("");
            log.warning(errorMessage);
            throw new OperationFailed(errorMessage);
        }


        // Audit each command target method to ensure that any
        // "security" rules have been defined.
        int failcount = 0;
        Method[] methods = theClass.getDeclaredMethods();
        StringBuilder errors = new StringBuilder();
        for (Method m : methods) {
            // Compiler-generated methods are skipped so that only the methods as written are
            // audited.
            if (!m.isSynthetic()) {
                Command c = m.getAnnotation(Command.class);
                if (c != null) {

                    // All user interface operations must have rules!
                    // Rules are looked up under the annotation's name, while the message reports
                    // this factory's name.
                    if (hasAccessControl(mt.name(), m.getName()) == false) {
                        String message = MessageFormat.format(
                            "Administrative operation [{0}] for target [{1}] " +
                            "does not have any access control rules defined.  ",
                            m.getName(), this.name);
                        errors.append(message);
                        failcount++;
                    }
                }
            }
        }

        if (failcount > 0) {
            OperationFailed ex = new OperationFailed(errors.toString());
            ex.reason = errors.toString();
            throw ex;
        }
    }



    /**
     * Preferred dispatch is set again on every registration, not only the first.
     */
    void incrementReferenceCount() {
        m_referenceCount++;
        NativeRuntime.setPreferredDispatch(this);
    }

    /**
     * Returns true only when the last registration goes away, which tells the caller the factory
     * may be deleted. Decrementing at zero goes negative and returns false.
     */
    boolean decrementReferenceCount() {
        return (--m_referenceCount == 0);
    }


    /*
     * A command target in Java is either hidden or public: so
     * we need to set the visibility based on the
     * "visible" attribute of the target annotation.
     */
    private void setPublicVisibility(Class<?> targetClass) {
        // Without the annotation, the previous visibility is kept, which starts as true.
        ManagementTarget mt =
            targetClass.getAnnotation(ManagementTarget.class);
        if (mt != null) {
            m_visible = mt.visible();
        }
    }

    protected boolean visible() {
        return m_visible;
    }

    /**
     * Provide FSA help content for this class.
     *
     * @param helpVersion FSA help version
     * @return Command help text for this command target.
     */
    protected String structuredHelp(int helpVersion)  {
        Class<?> theClass;
        try {
            theClass = Class.forName(m_className);
        } catch (ClassNotFoundException e) {
            String errorMessage =
                "ClassNotFoundException in Factory::" +
                "structuredHelp for class " + m_className;
            Logger log = Logger.getLogger("");
            log.warning(errorMessage);
            ////////////////////////////////////////////////////
            // The factory class isn't loaded so we'll return "degraded"
            // help for this factory (i.e. no help).
            ////////////////////////////////////////////////////
            return "";

        }

        // Help is passed as a name/value pair. For example, helpVersion 2 becomes {"version",
        // "2"}.
        String[] helpParameter = {"version", String.valueOf(helpVersion)};
        return new TargetHelp(this.name, theClass, helpParameter).structuredHelp();
    }

    @Override
    public String toString() {
        return "Factory [m_className=" + m_className + ", m_referenceCount=" + m_referenceCount
            + ", m_visible=" + m_visible + "]";
    }
}
