/*
 * Management interface for listing, checking and detaching processes attached to an account's
 * container.
 */
package com.elsatia.component.management;

import com.elsatia.util.management.DisplayInfo;
import com.elsatia.util.management.OperationDisplayInfo;
import com.elsatia.util.management.ParameterDisplayInfo;
import com.elsatia.util.management.ServiceMXBean;

import java.util.List;

import javax.management.MXBean;

@MXBean
@DisplayInfo("The process attachment manager for an account")
public interface ProcessAttachmentManagerMXBean extends ServiceMXBean {

	/**
	 * Ids of attached processes, read as the file names in the process directory; empty when that
	 * directory cannot be read.
	 */
	List<String> getAttachedProcesses();

	@OperationDisplayInfo(value = "Detaches the process with the given id from this container", impact = 1)
	void detachProcess(@ParameterDisplayInfo(name = "processId", value = "The target processId") String processId);

	@OperationDisplayInfo(value = "Returns 'true' if the given process is attached to this container, 'false' otherwise", impact = 0)
	boolean isProcessAttached(@ParameterDisplayInfo(name = "processId", value = "The target processId") String processId);
}
