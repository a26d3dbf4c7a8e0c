/*
 * Runs one session with a pen over the given streams. connect queues info, status and settings
 * reads, then steps through RequestState objects until one returns null, and those states report
 * back through the callback methods here. The public request methods only put commands on the
 * CommandWriter. Each callback finds out what a reply belongs to from the writer's current
 * message: its code (0 for reads, 1 for writes) and its type. buffer holds the PenData of the
 * transfer in progress, and each setting write keeps one listener until it has been told the
 * result.
 */
package com.milador.live.bluetooth.connection.command;

import android.graphics.Typeface;

import com.milador.live.bluetooth.connection.PenConnection;
import com.milador.live.protocol.messages.request.AckWaitState;
import com.milador.live.protocol.messages.request.RequestState;
import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.client.PenInputStream;
import com.milador.live.penaccess.client.SetPenDisconnectTimeListener;
import com.milador.live.penaccess.client.SetPenNameListener;
import com.milador.live.penaccess.client.SetPenNotifyMemThrshldListener;
import com.milador.live.penaccess.client.SetPenTimeListener;
import com.milador.live.penaccess.client.UpdatePenFirmwareListener;
import com.milador.live.penaccess.common.NotSupportedException;
import com.milador.live.penaccess.responseobjects.Info;
import com.milador.live.penaccess.responseobjects.Notification;
import com.milador.live.penaccess.responseobjects.Settings;
import com.milador.live.penaccess.responseobjects.Status;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;

public class PenSession extends Command implements TransferCallback, PenConnection {
	
	/**
	 * Created by connect and set back to null when connect returns, so the request methods need a
	 * running connect call on another thread.
	 */
	private CommandWriter commandWriter;
	/**
	 * The current protocol state. cancelOperation passes its cancel to this state.
	 */
	private RequestState state;
	private IPenAccessListener listener;
	/**
	 * PenData for the reply or write in progress. onResponse replaces it, and the progress, bytes
	 * and finish callbacks use it without a null check.
	 */
	private PenData buffer;
	/**
	 * The first reply of each kind is cached in these three fields. Later replies of that kind go
	 * to the listener instead, stamped with info's ID (0 while info is unset) for status and
	 * settings.
	 */
	private Info info;
	private Status status;
	private Settings settings;
	private UpdatePenFirmwareListener firmwareListener;
	private SetPenNameListener penNameListener;
	private SetPenTimeListener penTimeListener;
	private SetPenDisconnectTimeListener disconnectTimeListener;
	private SetPenNotifyMemThrshldListener notifyMemThrshldListener;
	/**
	 * Kept from setPenName until onFinished queues the second write, PutPenName, after display.bin
	 * has succeeded.
	 */
	private String penName;
	
	@Override
	public void connect(IPenAccessListener listener, InputStream is, OutputStream out){
		this.listener = listener;
		commandWriter = new CommandWriter(out);
		// Each cache is set to null before its read is queued, so this session's first reply of
		// each kind is stored rather than sent to the listener.
		info = null;
		commandWriter.enqueue(CommandType.GetInfo, (byte) 0, getInfoCommand());
		status = null;
		commandWriter.enqueue(CommandType.GetStatus, (byte) 0, getStatusCommand());
		settings = null;
		commandWriter.enqueue(CommandType.GetSettings, (byte) 0, getSettingsCommand());
		try {
			// Each state's start returns the next state, and null ends the session normally.
			state = new AckWaitState();
			// run the protocol state machine until it ends
			while(state != null){
				state = state.start(this, is, out);
			}
		} catch (Exception e2) {
			// A transfer or setting write in progress is finished with a "Disconnected" error so
			// its receiver is not left waiting.
			try {
				if(buffer != null)
					buffer.finish(new PenCommandException("Disconnected"));
			} catch (Exception e) {}
			try {
				if(penNameListener != null)
					penNameListener.setPenNameFailed(new PenCommandException("Disconnected"));
				if(penTimeListener != null)
					penTimeListener.setPenTimeFailed(new PenCommandException("Disconnected"));
				if(disconnectTimeListener != null)
					disconnectTimeListener.setPenDisconnectTimeFailed(new PenCommandException("Disconnected"));
				if(notifyMemThrshldListener != null)
					notifyMemThrshldListener.setPenNotifyMemThrshldFailed(new PenCommandException("Disconnected"));
			} catch (Exception e) {}
		}finally{
			try {
				if(commandWriter != null)
					commandWriter.stop();
			} catch (Exception e2) {}
			// Clears the per-session fields whether the loop ended normally or by exception. info,
			// status, settings, penName and firmwareListener are left as they are until the next
			// connect.
			state = null;
			buffer = null;
			this.listener = null;
			this.penNameListener = null;
			this.penTimeListener = null;
			this.disconnectTimeListener = null;
			this.notifyMemThrshldListener = null;
			commandWriter = null;			
		}
	}
	
	@Override
	public void reset(){
		// Only stops the writer. Field cleanup happens in connect's finally block.
		if(commandWriter != null)
			commandWriter.stop();
	}
		
	/**
	 * Queues a GetSettings request, and the reply reaches the listener through onFinished.
	 */
	@Override
	public void getSettings() throws IOException, NotSupportedException {
		commandWriter.enqueue(CommandType.GetSettings, (byte) 0, getSettingsCommand());
	}

	/**
	 * The reply is parsed in onFinished. The first reply is cached, and later ones reach
	 * handleStatus.
	 */
	@Override
	public void getStatus() throws IOException, NotSupportedException {
		commandWriter.enqueue(CommandType.GetStatus, (byte) 0, getStatusCommand());
	}
	
	@Override
	public void getInfo() throws IOException, NotSupportedException {
		commandWriter.enqueue(CommandType.GetInfo, (byte) 0, getInfoCommand());
	}	

	@Override
	public void updateFirmware(byte[] data, UpdatePenFirmwareListener listener)
			throws NotSupportedException, IOException {
		// Stored before the data is checked, so this listener also receives the rejection.
		this.firmwareListener = listener;
		// Only data longer than 20 bytes is accepted, and everything after the first 20 bytes is
		// sent. For example, 1044 bytes of input send 1024 bytes. Code 0x01 marks the message as a
		// write for the routing in onResponse and onFinished.
		if(data != null && data.length > 20){
			// the first 20 bytes are not sent to the pen
			byte[] nData = new byte[data.length-20];
			System.arraycopy(data, 20, nData, 0, data.length-20);
			commandWriter.enqueueWithData(CommandType.PutFwBin, "fw.bin", (byte)0x01, this.putFileCommand("fw.bin"), nData);
		}
		else {
			// The rejection comes as a PenData that carries the error, passed to fwWriteStarted.
			this.firmwareListener.fwWriteStarted(new PenData(new PenCommandException("Invalid Firmware data object")));
			this.firmwareListener = null;
		}
	}
	
	/**
	 * Two steps: display.bin is written first, and only when that succeeds does onFinished
	 * queue the PutPenName write. penName is kept for that second step.
	 */
	@Override
	public void setPenName(String name,Typeface font, SetPenNameListener listener)
			throws NotSupportedException, IOException {
		this.penName = name;
		this.penNameListener = listener;
		if(name != null && name.length() != 0) {
			// The limit is on UTF-8 bytes, not characters. Twelve two-byte characters (24 bytes)
			// pass, and thirteen are rejected.
			if(name.getBytes("UTF-8").length > 24) {
				this.penNameListener.setPenNameFailed(new PenCommandException("Selected pen name too long. Current value will remain. Max 24 bytes."));
				this.penNameListener = null;
			}
			else {
				if(font == null) {
					this.penNameListener.setPenNameFailed(new PenCommandException("Invalid Font"));
					this.penNameListener = null;					
				}
				else {
					try {
						// The rendering uses the cached settings' left-hand flag. If no settings
						// reply has been cached, the call throws, and the catch reports a failure.
						byte[] displayContent = TextRenderer.renderText(name, font, true, settings.getLeftHand());
						commandWriter.enqueueWithData(CommandType.PutDisplayBin, "display.bin", (byte)0x01, this.putFileCommand("display.bin"), displayContent);
					}
					catch (Exception e) {
						this.penNameListener.setPenNameFailed(new PenCommandException(e.toString()));	
						this.penNameListener = null;
					}
				}
			}
		} 
		else {
			this.penNameListener.setPenNameFailed(new PenCommandException("Invalid Name"));			
			this.penNameListener = null;
		}	

	}

	@Override
	public void setPenTime(long time, SetPenTimeListener listener)
			throws NotSupportedException, IOException {
		this.penTimeListener = listener;
		// Zero or negative times are rejected and nothing is queued.
		if(time <= 0){
			this.penTimeListener.setPenTimeFailed(new PenCommandException("Invalid Time"));
			this.penTimeListener = null;
		}
		else commandWriter.enqueueWithData(CommandType.PutPenTime, "settings.json", (byte) 1, putFileCommand("settings.json"), putPenTimeCommand(time));
	}

	@Override
	public void setDisconnectTime(int time, SetPenDisconnectTimeListener listener)
			throws NotSupportedException, IOException {
		this.disconnectTimeListener = listener;
		// Accepts 30 to 300 inclusive. Both 30 and 300 are queued, and 29 or 301 fail at once.
		if((time < 30) || (time > 300)){
			this.disconnectTimeListener.setPenDisconnectTimeFailed(new PenCommandException("Invalid Disconnect Time"));
			this.disconnectTimeListener = null;
		}
		else commandWriter.enqueueWithData(CommandType.PutDisconnectTime, "settings.json", (byte) 1, putFileCommand("settings.json"), putDisconnectTimeCommand(time));
	}

	@Override
	public void setNotifyMemThreshold(int threshold,
			SetPenNotifyMemThrshldListener listener)
			throws NotSupportedException, IOException {
		this.notifyMemThrshldListener = listener;
		// Only negative values are rejected, so 0 is queued.
		if(threshold < 0){
			this.notifyMemThrshldListener.setPenNotifyMemThrshldFailed(new PenCommandException("Invalid NotifyMemThrshld"));
			this.notifyMemThrshldListener = null;
		}
		else commandWriter.enqueueWithData(CommandType.PutNotifyMemThrshld, "settings.json", (byte) 1, putFileCommand("settings.json"), putNotifyMemThresholdCommand(threshold));
	}

	@Override
	public void deleteStrokes(String fileName) throws IOException,
			NotSupportedException {
		// Placed at the head of the queue with code 2, and then onComplete signals the writer
		// ready straight away.
		commandWriter.enqueueFirst(CommandType.DeleteStrokes, fileName, (byte) 2, getDeleteStrokesCommand());
		onComplete();
	}
	
	@Override
	public void cancelOperation() throws IOException, NotSupportedException {
		// Does nothing when no session is running.
		if(state != null)
			state.cancel();
	}
		
	@Override
	public void onComplete() {
		commandWriter.signalReady();
	}
	
	/**
	 * Turns a pushed notification from the pen into a Notification for the listener. If parsing
	 * fails, an empty Notification is delivered in its place, and the later checks run on that
	 * empty object.
	 */
	@Override
	public synchronized void onStream(PenInputStream stream) {		
		Notification note;
		byte[] json = stream.toJSONArray();
		Gson g = new Gson();
		InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(json));
		try{
			note = g.fromJson(reader, Notification.class);
			this.listener.handleNotification(note);
			try{
				reader.close();
			}
			catch (Exception e) { }
		}
		catch (Exception e) {
			note = new Notification();
			this.listener.handleNotification(note);
		}	
		// Pending data or a memory threshold above 0 makes the session queue a stroke read.
		if(note.shouldGetData() || note.getMemThresh() > 0)
			commandWriter.enqueue(CommandType.GetStrokes, (byte) 0, getStrokesCommand());
	}

	@Override
	public Message getPendingMessage() {
		return commandWriter.getCurrent();
	}

	/**
	 * Called when a reply starts. It makes a new buffer carrying any error and stamps it with the
	 * cached pen ID and encryption flag. For strokes the buffer goes to the listener at once and
	 * fills later. For writes and for info, status and settings reads, only errors are reported
	 * here, and successes wait for onFinished. Any other read is handed over as named data.
	 */
	@Override
	public void onResponse(Exception error) {
		buffer = new PenData(error);
		if(info != null){
			buffer.setPenId(info.getID());
		}if (status != null) {
			buffer.setEncryptionOn(status.getEncrOn());				
		}
		if (isReceivingStrokes()) {
			buffer.setConnection(this);
			listener.handleData(buffer);
		}else if(getPendingMessage().getCode() == 1){
			if(getPendingMessage().getType() == CommandType.PutFwBin){
				if(this.firmwareListener != null){
					this.firmwareListener.fwWriteStarted(buffer);
					// With an error the buffer is dropped. Otherwise it is kept, so
					// onWriteProgress can append to it and onFinished can finish it.
					if(error != null){
						buffer = null;
					}
					
				}
			}else if(error != null){
				if(getPendingMessage().getType() == CommandType.PutDisplayBin || getPendingMessage().getType() == CommandType.PutPenName){
					if(this.penNameListener != null){
						this.penNameListener.setPenNameFailed(error);
						this.penNameListener = null;
					}
				}else if(getPendingMessage().getType() == CommandType.PutPenTime){
					if(this.penTimeListener != null){
						this.penTimeListener.setPenTimeFailed(error);
						this.penTimeListener = null;
					}
				}else if(getPendingMessage().getType() == CommandType.PutDisconnectTime){
					if(this.disconnectTimeListener != null){
						this.disconnectTimeListener.setPenDisconnectTimeFailed(error);
						this.disconnectTimeListener = null;
					}
				}else if(getPendingMessage().getType() == CommandType.PutNotifyMemThrshld){
					if(this.notifyMemThrshldListener != null){
						this.notifyMemThrshldListener.setPenNotifyMemThrshldFailed(error);
						this.notifyMemThrshldListener = null;
					}
				}
			}
		}else if(getPendingMessage().getCode() == 0){
			if(getPendingMessage().matchesType(CommandType.GetStatus)){
				if(error != null){
					// An error on the first read is cached as an error Status. An error on a later
					// read goes to the listener.
					if(status == null)
						status = new Status(error);
					else listener.handleStatus(new Status((info != null)?info.getID():0,error));
				}
			}else if(getPendingMessage().matchesType(CommandType.GetSettings)){
				if(error != null){
					if(settings == null)
						settings = new Settings(error);
					else listener.handleSettings(new Settings((info != null)?info.getID():0,error));
				}
			}else if(getPendingMessage().matchesType(CommandType.GetInfo)){
				if(error != null){
					if(info == null)
						info = new Info(error);
					else {
						Info n = new Info(error);
						listener.handleInfo(n);
					}
				}				
			}else {
				buffer.setName(getPendingMessage().getName());
				listener.handleData(buffer);
			}
		}
	}

	@Override
	public void onProgress(int size) {
		
		// Needs the buffer that onResponse created for this reply.
		buffer.setDataSize(size);
	}

	@Override
	public void onBytes(byte[] data) {
		
		buffer.appendData(data);
	}

	@Override
	public void onWriteProgress(int bytes) {
		// Adds to the firmware buffer that onResponse kept after a successful start.
		buffer.addWrittenBytes(bytes);
	}

	@Override
	public void onCancelled(Exception e) {
		// The buffer can already be null here, for example after a firmware start failed.
		if (buffer != null) {
			buffer.finishCancel(e);
		}
		buffer = null;
	}
	
	/**
	 * Completes the current command. Any exception thrown inside, such as a parse failure, is
	 * swallowed by the outer catch, and the listener hears nothing more about that reply.
	 */
	@Override
	public void onFinished(Exception error) {
		try{
			if (isReceivingStrokes()) {
				// The stroke buffer is finished but kept. onDeleted clears it after the pen
				// answers the delete.
				buffer.finish(error);
			}else if(getPendingMessage().getCode() == 1){
				if(getPendingMessage().getType() == CommandType.PutFwBin){
					buffer.finish(error);
					buffer = null;
				}else if(getPendingMessage().getType() == CommandType.PutDisplayBin){
					if(this.penNameListener != null){
						if(error == null){
							// Second step of a pen name change. The listener stays set until the
							// PutPenName result arrives.
							commandWriter.enqueueWithData(CommandType.PutPenName, "settings.json", (byte)0x01, this.putFileCommand("settings.json"), putPenNameCommand(this.penName));								
						}else{
							this.penNameListener.setPenNameFailed(error);
							this.penNameListener = null;							
						}
					}
				}else if(getPendingMessage().getType() == CommandType.PutPenName){
					if(this.penNameListener != null){
						if(error == null){
							this.penNameListener.setPenNameCompleted();
						}else{
							this.penNameListener.setPenNameFailed(error);
						}
						this.penNameListener = null;
					}
				}else if(getPendingMessage().getType() == CommandType.PutPenTime){
					if(this.penTimeListener != null){
						if(error == null){
							this.penTimeListener.setPenTimeCompleted();
						}else{
							this.penTimeListener.setPenTimeFailed(error);
						}
						this.penTimeListener = null;
					}
				}else if(getPendingMessage().getType() == CommandType.PutDisconnectTime){
					if(this.disconnectTimeListener != null){
						if(error == null){
							this.disconnectTimeListener.setPenDisconnectTimeCompleted();
						}else{
							this.disconnectTimeListener.setPenDisconnectTimeFailed(error);
						}
						this.disconnectTimeListener = null;						
					}
				}else if(getPendingMessage().getType() == CommandType.PutNotifyMemThrshld){
					if(this.notifyMemThrshldListener != null){
						if(error == null){
							this.notifyMemThrshldListener.setPenNotifyMemThrshldCompleted();
						}else{
							this.notifyMemThrshldListener.setPenNotifyMemThrshldFailed(error);
						}
						this.notifyMemThrshldListener = null;
					}
				}
			}else if(commandWriter.getCurrent().matchesType(CommandType.GetStatus)){
				if(error == null){
					// The buffered stream is turned into JSON bytes, decoded as UTF-8, and parsed
					// leniently. A first reply fills the cache. A later reply is stamped with the
					// pen ID (0 if info is unset) and passed on.
					String e = new String(this.buffer.getStream().toJSONArray(),"UTF-8");
					Gson g = new Gson();
					JsonReader reader = new JsonReader(new StringReader(e));
					reader.setLenient(true);
					if(status == null)
						status = g.fromJson(reader, Status.class);
					else {
						Status newEntry = g.fromJson(reader, Status.class);
						newEntry.setPenId((info != null)?info.getID():0);
						listener.handleStatus(newEntry);
					}
				}else if(status == null)
					status = new Status(error);
				else listener.handleStatus(new Status((info != null)?info.getID():0,error));
			}else if(commandWriter.getCurrent().matchesType(CommandType.GetSettings)){
				if(error == null){
					String e = new String(this.buffer.getStream().toJSONArray(),"UTF-8");
					Gson g = new Gson();
					JsonReader reader = new JsonReader(new StringReader(e));
					reader.setLenient(true);
					if(settings == null)
						settings = g.fromJson(reader, Settings.class);
					else {
						Settings newEntry = g.fromJson(reader, Settings.class);
						newEntry.setPenId((info != null)?info.getID():0);
						listener.handleSettings(newEntry);
					}
				}else if(settings == null)
					settings = new Settings(error);
				else listener.handleSettings(new Settings((info != null)?info.getID():0,error));
			}else if(commandWriter.getCurrent().matchesType(CommandType.GetInfo)){
				if(error == null){
					String e = new String(this.buffer.getStream().toJSONArray(),"UTF-8");
					Gson g = new Gson();
					JsonReader reader = new JsonReader(new StringReader(e));
					reader.setLenient(true);
					if(info == null)
						info = g.fromJson(reader, Info.class);
					else listener.handleInfo(g.fromJson(reader, Info.class));
					
				}else if(info == null)
					info = new Info(error);
				else {
					Info n = new Info(error);
					listener.handleInfo(n);
				}
			}
		}catch(Exception ee){}
	}
	
	/**
	 * True once strokes have arrived with no error and bytes in the buffered stream: the app then
	 * deletes them from the pen, and the pen's answer to that delete is read next.
	 */
	@Override
	public boolean expectsDelete(Exception error) {
		// Needs a buffer from onResponse when strokes are being received, because the stream is
		// read without a null check.
		return (isReceivingStrokes() && error == null && buffer.getStream().available() > 0);
	}

	@Override
	public void onDeleted(Exception e) {
		// Completes the stroke transfer with the delete result and drops the buffer.
		buffer.finishDelete(e);
		buffer = null;
		System.out.println("handleMessageDataDeleted!");
	}

	private boolean isReceivingStrokes() {
		// Whether strokes are being received depends only on the type of the writer's current
		// message.
		return commandWriter.getCurrent().matchesType(CommandType.GetStrokes);
	}
}
