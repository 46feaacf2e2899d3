/*
 * Base for loaders. It holds the start time of the current load and an aborted flag that starts
 * false. Subclasses implement load, which returns a result or throws, and abort.
 */
package com.draribex.plugin.core.net;

import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.DraribexRequestResult;

import java.io.IOException;
import java.util.Date;

public abstract class Loader {
  // if load is aborted
  protected boolean aborted ;

  // date when the request started
  protected Date startDate ;

  public Loader() {
    aborted = false;
  }

  /**
   * null until a subclass's load sets it.
   */
  public Date getStartDate() {
    return startDate;
  }

  public boolean isNotAborted() {
    return !aborted;
  }

  public abstract void abort() ;

  public abstract DraribexRequestResult load(DraribexRequest draribexRequest, InputRequest inputRequest)
          throws IOException, InvalidHTTPResponseException;
}
