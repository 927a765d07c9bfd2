package com.talrinor.sgm.client.config;

import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.sgm.client.util.ExecutionUtil;

/**
 * A shell command the console configured; ${pid} stands for this process.
 */
public class ShellConfig {
    private String name;
    private String command;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * @return what the command printed, or null when it did not run
     */
    public String execute(String pid) {
        final String[] result = new String[1];
        ExecutionUtil.exec(StringUtils.replace(command, "${pid}", pid), new ExecutionUtil.ResultProcessor() {
            @Override
            public void process(String rtn) {
                result[0] = rtn;
            }
        });
        return result[0];
    }
}
