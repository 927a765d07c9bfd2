/*
 * Posts a name and a result string as form fields to /agent/execution/result with the default
 * retry count. HttpUtils' encoding sends a null name or result as an empty value.
 */
package com.talrinor.sgm.client.http;

import java.util.HashMap;
import java.util.Map;

public class ExecutionTask extends HttpPostTask {
    private String name;
    private String result;

    public ExecutionTask(String name, String result) {
        this.name = name;
        this.result = result;
    }

    @Override
    protected Map<String, String[]> getParameters() {
        Map<String, String[]> param = new HashMap<String, String[]>();
        param.put("name", new String[]{name});
        param.put("result", new String[]{result});

        return param;
    }

    @Override
    protected String getUrl() {
        return "/agent/execution/result";
    }
}
