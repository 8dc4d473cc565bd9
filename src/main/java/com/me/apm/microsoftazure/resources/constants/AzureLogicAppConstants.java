package com.me.apm.microsoftazure.resources.constants;

import java.util.List;

public class AzureLogicAppConstants {

    /**
     * The workflow statuses that Azure documents for Logic App runs and trigger histories.
     */
    public static final List<String> ALLOWED_STATUSES = List.of("NotSpecified", "Paused", "Running", "Waiting", "Succeeded", "Skipped",
            "Suspended", "Cancelled", "Failed", "Faulted", "TimedOut", "Aborted", "Ignored");
}
