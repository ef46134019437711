/*
 * Contract for controlling an Amsip layer: starting and stopping it, switching audio and speaker
 * modes, setting options, placing calls and sending messages. Listeners for service events and for
 * incoming messages are each registered and removed through a matching add and remove pair.
 */
package com.beldanix.amsip;

import java.util.List;

public interface IAmsipService {
  public int StartAmsipLayer();

  public int StopAmsipLayer();

  public void setAudioNormalMode();

  public void setAudioInCallMode();

  public void setOption(int option, String value);

  public List<AmsipCall> getAmsipCalls();

  public void addSIPMessageListener(IAmsipSIPMessageListener aListener);

  public void removeSIPMessageListener(IAmsipSIPMessageListener aListener);

  public void addListener(IAmsipServiceListener aListener);

  public void removeListener(IAmsipServiceListener aListener);

  public void sendMessage(String to, String body);

  public boolean IsHeadsetConnected();

  public void initiateOutgoingCall(String to, boolean bHasVideo);

  public boolean getAutoExitApp();

  /**
   * Takes the same parameters as initiateOutgoingCall, including its own video flag.
   */
  public void initiateOutgoingVideoCall(String to, boolean bHasVideo);

  public boolean isSpeakerModeOn();

  public void setSpeakerModeOn();

  public void setSpeakerModeOff();

  public void restartNetworkDetection();

  public void toggleBluetoothSupport();

  public void stopPlayer();

  public AmsipTask getAmsipTask();
}
