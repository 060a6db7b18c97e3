/*
 * Contract each frame type implements; build turns request data into payload bytes, and handleResp
 * returns 0 when ComInterface should read the response.
 */
package leblanc.protocol;

import java.util.List;

import leblanc.entity.DataInfo;

public interface FrameInterface
{
  public <T> byte[] build(T data);
  public int handleReq(FrameObject frame, byte[] request);
  public int handleResp(FrameObject frame, byte[] response);
	public List<DataInfo> getArgs(FrameObject frame);	
}
