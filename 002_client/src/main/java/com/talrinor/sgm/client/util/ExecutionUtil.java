/*
 * Runs shell commands through sh -c and hands their combined output to a callback, either on the
 * calling thread or on the shared command executor. Before running, the ${pid} and ${java.home}
 * placeholders are replaced with values from JvmMonitor. The command is skipped silently if any
 * space-separated word equals one of the listed command names. Errors while running are logged
 * rather than thrown.
 */
package com.talrinor.sgm.client.util;

import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.sgm.client.JvmMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionUtil {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutionUtil.class.getCanonicalName());

    private static final String[] DANGER_COMMAND = new String[] { "sudo", "rm", "chown", "chmod", "move" };

    /**
     * Compares whole space-separated words exactly, so "rm -f x" matches on "rm" while "format"
     * matches nothing.
     */
    private static boolean containsExcludeShell(String command) {
        String[] fragments = StringUtils.split(command, " ");
        for (String fragment : fragments) {
            String trimed = StringUtils.trim(fragment);
            if (StringUtils.isNotBlank(trimed)) {
                for (String exclude : DANGER_COMMAND) {
                    if (StringUtils.equals(trimed, exclude)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    private static String getRealCommand(String command) {
        // For example, "jstack ${pid}" becomes "jstack " followed by JvmMonitor.SYS_PROCESS.
        return StringUtils.replace(StringUtils.replace(command, "${pid}", JvmMonitor.SYS_PROCESS), "${java.home}", JvmMonitor.JAVA_HOME);
    }

    public static void asyncExec(final String command, final ResultProcessor processor) {
        SgmClientExecutor.COMMAND_EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                exec(command, processor);
            }
        });
    }
    
    public static void exec(String command, ResultProcessor processor) {
        String realCmd = getRealCommand(command);
        if (containsExcludeShell(realCmd)) {
            return;
        }
        
        try {
            // Stderr is merged into stdout so that the single read below collects both.
            Process process = new ProcessBuilder("sh", "-c", realCmd).redirectErrorStream(true).start();
            // Reads until the stream ends, so the processor runs only after the command closes its
            // output.
            String rtn = IOUtils.toString(process.getInputStream());
            LOGGER.info("execute command completed: {}", realCmd);
            processor.process(rtn);
        } catch (Throwable e) {
            LOGGER.error(e.getLocalizedMessage() + ", command: " + realCmd, e);
        }
    }
    
    public interface ResultProcessor {
        
        void process(String result);
        
    }
    
    /**
     * Manual check that runs a jstack command and prints its output.
     */
    public static void main(String[] args) {
        try {
            exec("jstack 3049", new ResultProcessor() {
                @Override
                public void process(String result) {
                    System.out.println(" rtn: " + result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
