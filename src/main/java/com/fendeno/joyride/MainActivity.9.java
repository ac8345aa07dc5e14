package com.fendeno.joyride;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainActivity extends FragmentActivity {

	static PrintWriter logFpw;
	/**
	 * Copy-on-write lists give iterators a snapshot while other code adds or removes entries, and
	 * every change copies the backing array.
	 */
	List<String> OBD_Cmds = new CopyOnWriteArrayList<String>();
	List<String> OBD_SentCmds = new CopyOnWriteArrayList<String>();
	List<String> OBD_Replies = new CopyOnWriteArrayList<String>();
	List<String> OBD_ECU_IDs = new CopyOnWriteArrayList<String>();
	List<String> OBD_ECU_Names = new CopyOnWriteArrayList<String>();
	boolean[] M9pids = new boolean[12];
	boolean[] TestSupportedDTC = new boolean[11];
	boolean[] TestCompletedDTC = new boolean[11];
	boolean[] TestSupportedCycle = new boolean[11];
	boolean[] TestCompletedCycle = new boolean[11];
	boolean doELMReset = false;
	static Button tempBtnStatusOBD = null;
	Integer numTimesVINCmd = 0;
	String OBD_protocol = "";
	/**
	 * In this method CurrProtocol is assigned only CAN11 or CAN29, chosen by the reply prefix.
	 */
	enum OBD_protocol_type {CAN11, CAN29, PWM, VPW, KWP, ISO9141, UNKNOWN};
	OBD_protocol_type CurrProtocol = OBD_protocol_type.UNKNOWN;
	/**
	 * This is the size at which an unmatched reply trims the oldest entry of OBD_SentCmds.
	 */
	Integer SentThreshold = 50;

	/**
	 * Parses one reply and dispatches it by prefix: 4 or 8 for the older protocols, 7E for CAN11
	 * and 18 for CAN29. Reply is expected to be the head of OBD_Replies, and cmd0 to cmd2 are the
	 * recent commands a reply may answer.
	 */
	void DoOBDReplies_Proc(String Reply, String cmd0, String cmd1, String cmd2) {
		
		// StripReply only gates lengths. The minimums keep a single-line reply's fixed offsets in
		// range: at least 13 characters for the older protocols, 10 for CAN11 and 15 for CAN29.
		String StripReply = Reply.replaceAll("[\\r\\n\\s]+", "");
		if ((Reply.startsWith("4") || Reply.startsWith("8")) && StripReply.length() > 12)
			{
				// The engine ECU is recorded from a reply only while no ECU name exists yet,
				// M9pids[0] is set and M9pids[10] is not. The ID is 10 for a reply starting 48 and
				// 12 otherwise.
				if (M9pids[0] && !M9pids[10] && OBD_ECU_Names.size() == 0) {
					if (Reply.startsWith("48"))
						OBD_ECU_IDs.add("10");
					else
						OBD_ECU_IDs.add("12");
					OBD_ECU_Names.add("Engine");
					logFpw.println("Added Engine ECU indirectly as: 10"); logFpw.flush();					
				}
				
				// View changes must run on the UI thread, so the tint is posted there.
				// tempBtnStatusOBD is static and read without a null check, so it must be set
				// before the first reply arrives.
				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
							{
								tempBtnStatusOBD.getBackground().clearColorFilter();
								tempBtnStatusOBD.getBackground().setColorFilter(Color.rgb(178, 255, 102), PorterDuff.Mode.MULTIPLY);
							}
					});

				String s = Reply.replaceAll("[\\r\\n\\s]+", "");

				if ((CurrProtocol == OBD_protocol_type.UNKNOWN || CurrProtocol == OBD_protocol_type.CAN11 || CurrProtocol == OBD_protocol_type.CAN29) 
					&& !OBD_protocol.equalsIgnoreCase(""))
					{
						logFpw.println("Either current protocol type is not set or it is incorrect. Expected is PWM or VPW or KWP or ISO9141. Found: " + OBD_protocol.toString());
						logFpw.flush();
					}


				// For 486B10410D32C5, ECU is 10 (characters 4-5), mode is 41, PID is 0D, Value is
				// 32, and the last two characters C5 are left out.
				String ECU = s.substring(4, 6);
				// Lines of 22 or more characters carry a message count byte at 10-11 and are
				// joined with the following lines from the same ECU. Shorter lines are single
				// replies.
				if (s.length() < 22)
					{
						// Single Line response
						String MPID = s.substring(6, 10);
						String ModeS = s.substring(6, 8);
						String pidS = s.substring(8, 10);
						// Value runs from character 10 to two before the end, so the last byte is
						// left out.
						String Value = s.substring(10, s.length() - 2);
						logFpw.println("Old Protocol - Single Line reply is: " + s.toString() + ". ECU is: " + ECU.toString() + ". MPID is: " + MPID.toString() + ". Value is: " + Value.toString());
						logFpw.flush();

						// Characters 1-3 are compared so that a reply's mode 41 or 49 lines up
						// with a request's 01 or 09: reply 410D and request 010D both give 10D.
						// cmd0, cmd1 and cmd2 must each hold at least four characters, with mode
						// and PID written without a separator. cmd2 is tried first, then cmd1,
						// then cmd0.
						if (MPID.substring(1, 4).equalsIgnoreCase(cmd2.substring(1, 4)))
							{
								if (ModeS.equalsIgnoreCase("41"))
									CAN11_Mode1_Proc(ECU, pidS, Value);
								else if (ModeS.equalsIgnoreCase("49"))
									CAN11_Mode9_Proc(ECU, pidS, Value);
								else
									{
										logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
										logFpw.flush();
									}
								// Only a match on cmd2 trims OBD_SentCmds, by its oldest entry and
								// never below three entries. Matches on cmd1 or cmd0 leave the
								// list as is.
								if (OBD_SentCmds.size() > 3)
									OBD_SentCmds.remove(0);

							}
						else if (MPID.substring(1, 4).equalsIgnoreCase(cmd1.substring(1, 4)))
							if (ModeS.equalsIgnoreCase("41"))
								CAN11_Mode1_Proc(ECU, pidS, Value);
							else if (ModeS.equalsIgnoreCase("49"))
								CAN11_Mode9_Proc(ECU, pidS, Value);
							else
								{
									logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
									logFpw.flush();
								}
						else if (MPID.substring(1, 4).equalsIgnoreCase(cmd0.substring(1, 4)))
							if (ModeS.equalsIgnoreCase("41"))
								CAN11_Mode1_Proc(ECU, pidS, Value);
							else if (ModeS.equalsIgnoreCase("49"))
								CAN11_Mode9_Proc(ECU, pidS, Value);
							else
								{
									logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
									logFpw.flush();
								}
						else if (!cmd2.trim().equalsIgnoreCase(""))
							{
								int tmpS = OBD_SentCmds.size();
								if (tmpS > 3)
									{
										boolean found = false;
										// The search skips the first three entries and looks
										// further on for a later command that this reply answers.
										for (int j = 3; j < tmpS; j++)
											{
												if (MPID.substring(1, 4).equalsIgnoreCase(OBD_SentCmds.get(j).substring(1,4)))
													{
														found = true;
														if (ModeS.equalsIgnoreCase("41"))
															CAN11_Mode1_Proc(ECU, pidS, Value);
														else if (ModeS.equalsIgnoreCase("49"))
															CAN11_Mode9_Proc(ECU, pidS, Value);
														else
															{
																logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																logFpw.flush();
															}
														// Entries are removed from index j - 3 down to 0 so
														// each index still names the intended entry. A match
														// at j = 5 drops entries 2, 1 and 0 and leaves the
														// matched command at index 2. The loop breaks right
														// after, because tmpS no longer matches the shrunken
														// list.
														for (int k = j - 3; k >= 0; k--)
															OBD_SentCmds.remove(k);
														break;
													}
											}
										if (!found)
											{
												// An unmatched reply drops the oldest sent entry
												// only once the list has reached SentThreshold,
												// which caps its growth at 50.
												if (OBD_SentCmds.size() >= SentThreshold)
													OBD_SentCmds.remove(0);
												logFpw.println("Response is for a command not sent. Response is: " + s.toString());
												logFpw.flush();
											}
									}
								else
									{
										// With three or fewer sent entries there is nothing past
										// index 2 to search.
										if (OBD_SentCmds.size() >= SentThreshold)
											OBD_SentCmds.remove(0);
										logFpw.println("Expecting response for cmd: " + cmd0.toString() + "; Found response for cmd: " + MPID.toString());
										logFpw.flush();
									}	
							}
						else
							{
								if (OBD_SentCmds.size() >= SentThreshold)
									OBD_SentCmds.remove(0);
								logFpw.println("cmd2 is empty. So not checking if response is for future command. Response is: " + s.toString());
								logFpw.flush();
							}
						
						// The head of OBD_Replies is taken to be this reply, and it is consumed
						// whether or not it matched a command.
						OBD_Replies.remove(0);
					}
				else
					{
						// Multi Line response
						List<String> tmp_OBD_Replies = new ArrayList<String>();
						List<String> tmp2_OBD_Replies = new ArrayList<String>();
						int tmpS = OBD_Replies.size();
						tmp_OBD_Replies.add(s);
						// tmp2 keeps the raw, unstripped lines because removeAll on OBD_Replies
						// needs strings equal to the queued ones. The stripped copies would match
						// nothing.
						tmp2_OBD_Replies.add(OBD_Replies.get(0));
						int endI = -1;
						// With four or fewer queued lines nothing is collected or removed. The
						// head stays queued and is parsed again on a later call.
						if (tmpS > 4)
							{
								for (int j = 1; j < tmpS; j++)
									{
										String tmpReply = OBD_Replies.get(j);
										String tmp2Reply = OBD_Replies.get(j);
										tmpReply = tmpReply.replaceAll("[\\r\\n\\s]+", "");
										int tmpReplyS = tmpReply.length();
										// Lines of six characters or fewer are skipped: they
										// neither end the reply nor join it. The check also keeps
										// substring(4, 6) in range.
										if (tmpReplyS > 6)
											{
												// A short line marks the start of the next reply
												if (tmpReplyS < 22)
													{
														endI = j - 1;
														break;
													}
												// Long lines from other ECUs are passed over and
												// stay queued.
												if (ECU.equalsIgnoreCase(tmpReply.substring(4, 6)))
													{
														tmp_OBD_Replies.add(tmpReply);
														tmp2_OBD_Replies.add(tmp2Reply);
													}
											}
									}
								// endI > 0 means the scan reached a short line after at least one
								// other line, and the lines from this ECU before it form one
								// reply.
								if (endI > 0 && tmp_OBD_Replies.size() > 1)
									{
										// removeAll drops every queued line equal to a collected
										// one, including an identical line further back in the
										// queue.
										OBD_Replies.removeAll(tmp2_OBD_Replies);
										// Lines from one ECU share their first ten characters, so
										// the text sort orders them by the message count byte at
										// characters 10-11. Index 0 is then expected to be the
										// head line s, which is why the join below starts at 1.
										Collections.sort(tmp_OBD_Replies);
										String MPID = s.substring(6, 10);
										String ModeS = s.substring(6, 8);
										String pidS = s.substring(8, 10);
										// Value starts at 12, after the message count byte at
										// 10-11, not at 10 as in a single line.
										String Value = s.substring(12, s.length() - 2);
										logFpw.println("Old Protocol - Multi Line reply is: " + s.toString() + ". ECU is: " + ECU.toString() + ". MPID is: " + MPID.toString() + ". Value is: " + Value.toString());
										logFpw.flush();
										for (int k = 1; k < tmp_OBD_Replies.size(); k++)
											{
												String xTmp = tmp_OBD_Replies.get(k);
												// Each joined line contributes characters 12 to
												// length - 2, leaving out its header, mode, PID,
												// count byte and last byte.
												Value += xTmp.substring(12, xTmp.length() - 2);
												s += "-" + xTmp;
											}
										logFpw.println("Old Protocol - Full Multi Line reply is: " + s.toString());
										logFpw.flush();
										tmp_OBD_Replies.removeAll(tmp_OBD_Replies);
										if (MPID.substring(1, 4).equalsIgnoreCase(cmd2.substring(1, 4)))
											{
												if (ModeS.equalsIgnoreCase("41"))
													CAN11_Mode1_Proc(ECU, pidS, Value);
												else if (ModeS.equalsIgnoreCase("49"))
													CAN11_Mode9_Proc(ECU, pidS, Value);
												else
													{
														logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
														logFpw.flush();
													}
												if (OBD_SentCmds.size() > 3)
													OBD_SentCmds.remove(0);
											}
										else if (MPID.substring(1, 4).equalsIgnoreCase(cmd1.substring(1, 4)))
											if (ModeS.equalsIgnoreCase("41"))
												CAN11_Mode1_Proc(ECU, pidS, Value);
											else if (ModeS.equalsIgnoreCase("49"))
												CAN11_Mode9_Proc(ECU, pidS, Value);
											else
												{
													logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
													logFpw.flush();
												}
										else if (MPID.substring(1, 4).equalsIgnoreCase(cmd0.substring(1, 4)))
											if (ModeS.equalsIgnoreCase("41"))
												CAN11_Mode1_Proc(ECU, pidS, Value);
											else if (ModeS.equalsIgnoreCase("49"))
												CAN11_Mode9_Proc(ECU, pidS, Value);
											else
												{
													logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
													logFpw.flush();
												}
										else if (!cmd2.trim().equalsIgnoreCase(""))
											{
												int ytmpS = OBD_SentCmds.size();
												if (ytmpS > 3)
													{
														boolean found = false;
														for (int j = 3; j < ytmpS; j++)
															{
																if (MPID.substring(1, 4).equalsIgnoreCase(OBD_SentCmds.get(j).substring(1,4)))
																	{
																		found = true;
																		if (ModeS.equalsIgnoreCase("41"))
																			CAN11_Mode1_Proc(ECU, pidS, Value);
																		else if (ModeS.equalsIgnoreCase("49"))
																			CAN11_Mode9_Proc(ECU, pidS, Value);
																		else
																			{
																				logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																				logFpw.flush();
																			}
																		for (int k = j - 3; k >= 0; k--)
																			OBD_SentCmds.remove(k);
																		break;
																	}
															}
														if (!found)
															{
																if (OBD_SentCmds.size() >= SentThreshold)
																	OBD_SentCmds.remove(0);
																logFpw.println("Response is for a command not sent. Response is: " + s.toString());
																logFpw.flush();
															}
													}
												else
													{
														if (OBD_SentCmds.size() >= SentThreshold)
															OBD_SentCmds.remove(0);
														logFpw.println("Expecting response for cmd: " + cmd0.toString() + "; Found response for cmd: " + MPID.toString());
														logFpw.flush();
													}	
											}
										else
											{
												if (OBD_SentCmds.size() >= SentThreshold)
													OBD_SentCmds.remove(0);
												logFpw.println("cmd2 is empty. So not checking if response is for future command. Response is: " + s.toString());
												logFpw.flush();
											}
									}
								else if (endI >= 0 && tmp_OBD_Replies.size() == 1)
									{
										// Single line carrying a message count byte
										OBD_Replies.removeAll(tmp2_OBD_Replies);
										// This branch is reached when no other line from this ECU
										// came before the next short line. The head is parsed
										// alone, and Value again starts at 12, after the count
										// byte.
										String MPID = s.substring(6, 10);
										String ModeS = s.substring(6, 8);
										String pidS = s.substring(8, 10);
										String Value = s.substring(12, s.length() - 2);
										logFpw.println("Old Protocol - Single line with message count byte reply is: " + s.toString() + ". ECU is: " + ECU.toString() + ". MPID is: " + MPID.toString() + ". Value is: " + Value.toString());
										logFpw.flush();
										tmp_OBD_Replies.removeAll(tmp_OBD_Replies);
										if (MPID.substring(1, 4).equalsIgnoreCase(cmd2.substring(1, 4)))
											{
												if (ModeS.equalsIgnoreCase("41"))
													CAN11_Mode1_Proc(ECU, pidS, Value);
												else if (ModeS.equalsIgnoreCase("49"))
													CAN11_Mode9_Proc(ECU, pidS, Value);
												else
													{
														logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
														logFpw.flush();
													}
												if (OBD_SentCmds.size() > 3)
													OBD_SentCmds.remove(0);
											}
										else if (MPID.substring(1, 4).equalsIgnoreCase(cmd1.substring(1, 4)))
											if (ModeS.equalsIgnoreCase("41"))
												CAN11_Mode1_Proc(ECU, pidS, Value);
											else if (ModeS.equalsIgnoreCase("49"))
												CAN11_Mode9_Proc(ECU, pidS, Value);
											else
												{
													logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
													logFpw.flush();
												}
										else if (MPID.substring(1, 4).equalsIgnoreCase(cmd0.substring(1, 4)))
											if (ModeS.equalsIgnoreCase("41"))
												CAN11_Mode1_Proc(ECU, pidS, Value);
											else if (ModeS.equalsIgnoreCase("49"))
												CAN11_Mode9_Proc(ECU, pidS, Value);
											else
												{
													logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
													logFpw.flush();
												}
										else if (!cmd2.trim().equalsIgnoreCase(""))
											{
												int ytmpS = OBD_SentCmds.size();
												if (ytmpS > 3)
													{
														boolean found = false;
														for (int j = 3; j < ytmpS; j++)
															{
																if (MPID.substring(1, 4).equalsIgnoreCase(OBD_SentCmds.get(j).substring(1,4)))
																	{
																		found = true;
																		if (ModeS.equalsIgnoreCase("41"))
																			CAN11_Mode1_Proc(ECU, pidS, Value);
																		else if (ModeS.equalsIgnoreCase("49"))
																			CAN11_Mode9_Proc(ECU, pidS, Value);
																		else
																			{
																				logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																				logFpw.flush();
																			}
																		for (int k = j - 3; k >= 0; k--)
																			OBD_SentCmds.remove(k);
																		break;
																	}
															}
														if (!found)
															{
																if (OBD_SentCmds.size() >= SentThreshold)
																	OBD_SentCmds.remove(0);
																logFpw.println("Response is for a command not sent. Response is: " + s.toString());
																logFpw.flush();
															}
													}
												else
													{
														if (OBD_SentCmds.size() >= SentThreshold)
															OBD_SentCmds.remove(0);
														logFpw.println("Expecting response for cmd: " + cmd0.toString() + "; Found response for cmd: " + MPID.toString());
														logFpw.flush();
													}	
											}
										else
											{
												if (OBD_SentCmds.size() >= SentThreshold)
													OBD_SentCmds.remove(0);
												logFpw.println("cmd2 is empty. So not checking if response is for future command. Response is: " + s.toString());
												logFpw.flush();
											}
									}
								else
									{
										// This is only reached with endI still -1: four or fewer
										// lines were queued, or no short line was found. Nothing
										// is removed, so the head is parsed again on a later call.
										logFpw.println("ERROR: Old Protocol Expecting single line response with message count byte - reply is: " + s.toString() + " endI is: " + Integer.toString(endI) + " tmp_OBD_Replies size is: " + Integer.toString(tmp_OBD_Replies.size()));
										logFpw.flush();
									}
							}
					}
			}
		else if (Reply.startsWith("7E") && StripReply.length() > 9)
			{
				CurrProtocol = OBD_protocol_type.CAN11;
				if (M9pids[0] && !M9pids[10] && OBD_ECU_Names.size() == 0) {
					OBD_ECU_IDs.add("7E8");
					OBD_ECU_Names.add("Engine");
					logFpw.println("Added Engine ECU indirectly as: 7E8"); logFpw.flush();					
				}
				
				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
							{
								tempBtnStatusOBD.getBackground().clearColorFilter();
								tempBtnStatusOBD.getBackground().setColorFilter(Color.rgb(178, 255, 102), PorterDuff.Mode.MULTIPLY);
							}
					});

				String s = Reply.replaceAll("[\\r\\n\\s]+", "");

				if (CurrProtocol != OBD_protocol_type.CAN11 && !OBD_protocol.equalsIgnoreCase(""))
					{
						logFpw.println("Either current protocol type is not set or it is incorrect. Expected CAN11 Bus. Found: " + OBD_protocol.toString());
						logFpw.flush();
					}


				String ECU = s.substring(0, 3);
				// A 0 at character 3 marks a single-frame reply. Any other digit takes the
				// multi-line path, whose end is found only once the next reply's single frame is
				// queued.
				if (s.substring(3, 4).equalsIgnoreCase("0"))
					{
						// Single Line response
						int numB = (Integer.parseInt(s.substring(3, 5).toString(), 16) - 2) * 2;
						String MPID = s.substring(5, 9);
						String ModeS = s.substring(5, 7);
						String pidS = s.substring(7, 9);
						String Value = s.substring(9, s.length());
						if (Value.length() == numB)
							{
								if (MPID.substring(1, 4).equalsIgnoreCase(cmd2.substring(1, 4)))
									{
										if (ModeS.equalsIgnoreCase("41"))
											CAN11_Mode1_Proc(ECU, pidS, Value);
										else if (ModeS.equalsIgnoreCase("49"))
											CAN11_Mode9_Proc(ECU, pidS, Value);
										else
											{
												logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
												logFpw.flush();
											}
										if (OBD_SentCmds.size() > 3)
											OBD_SentCmds.remove(0);
									}
								else if (MPID.substring(1, 4).equalsIgnoreCase(cmd1.substring(1, 4)))
									if (ModeS.equalsIgnoreCase("41"))
										CAN11_Mode1_Proc(ECU, pidS, Value);
									else if (ModeS.equalsIgnoreCase("49"))
										CAN11_Mode9_Proc(ECU, pidS, Value);
									else
										{
											logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
											logFpw.flush();
										}
								else if (MPID.substring(1, 4).equalsIgnoreCase(cmd0.substring(1, 4)))
									if (ModeS.equalsIgnoreCase("41"))
										CAN11_Mode1_Proc(ECU, pidS, Value);
									else if (ModeS.equalsIgnoreCase("49"))
										CAN11_Mode9_Proc(ECU, pidS, Value);
									else
										{
											logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
											logFpw.flush();
										}
								else if (!cmd2.trim().equalsIgnoreCase(""))
									{
										int tmpS = OBD_SentCmds.size();
										if (tmpS > 3)
											{
												boolean found = false;
												for (int j = 3; j < tmpS; j++)
													{
														if (MPID.substring(1, 4).equalsIgnoreCase(OBD_SentCmds.get(j).substring(1,4)))
															{
																found = true;
																if (ModeS.equalsIgnoreCase("41"))
																	CAN11_Mode1_Proc(ECU, pidS, Value);
																else if (ModeS.equalsIgnoreCase("49"))
																	CAN11_Mode9_Proc(ECU, pidS, Value);
																else
																	{
																		logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																		logFpw.flush();
																	}
																for (int k = j - 3; k >= 0; k--)
																	OBD_SentCmds.remove(k);
																break;
															}
													}
												if (!found)
													{
														if (OBD_SentCmds.size() >= SentThreshold)
															OBD_SentCmds.remove(0);
														logFpw.println("Response is for a command not sent. Response is: " + s.toString());
														logFpw.flush();
													}
											}
										else
											{
												if (OBD_SentCmds.size() >= SentThreshold)
													OBD_SentCmds.remove(0);
												logFpw.println("Expecting response for cmd: " + cmd0.toString() + "; Found response for cmd: " + MPID.toString());
												logFpw.flush();
											}	
									}
								else
									{
										if (OBD_SentCmds.size() >= SentThreshold)
											OBD_SentCmds.remove(0);
										logFpw.println("cmd2 is empty. So not checking if response is for future command. Response is: " + s.toString());
										logFpw.flush();
									}
							}
						else
							{
								logFpw.println("Unsupported response found: " + s.toString());
								logFpw.println("Value: Expected size=" + Integer.toString(numB) + "; Found size=" + Integer.toString(Value.length()));
								logFpw.flush();
							}
						// The head is consumed even when the size check above failed.
						OBD_Replies.remove(0);
					}
				else
					{
						// Multi Line response
						List<String> tmp_OBD_Replies = new ArrayList<String>();
						List<String> tmp2_OBD_Replies = new ArrayList<String>();
						int tmpS = OBD_Replies.size();
						tmp_OBD_Replies.add(s);
						tmp2_OBD_Replies.add(OBD_Replies.get(0));
						String MPID;
						String ModeS;
						String pidS;
						String Value;
						int endI = -1;
						if (tmpS > 1)
							{
								for (int j = 1; j < tmpS; j++)
									{
										String tmpReply = OBD_Replies.get(j);
										String tmp2Reply = OBD_Replies.get(j);
										tmpReply = tmpReply.replaceAll("[\\r\\n\\s]+", "");
										int tmpReplyS = tmpReply.length();
										// The length check keeps substring(3, 4) and substring(0,
										// 3) in range, and shorter lines are skipped.
										if (tmpReplyS > 4)
											{										
												// A 0 at character 3 marks a single frame. It
												// belongs to the next reply and ends this one.
												if (tmpReply.substring(3, 4).equalsIgnoreCase("0"))
													{
														endI = j - 1;
														break;
													}
												if (ECU.equalsIgnoreCase(tmpReply.substring(0, 3)))
													{
														tmp_OBD_Replies.add(tmpReply);
														tmp2_OBD_Replies.add(tmp2Reply);
													}
											}
									}
								// If no single frame follows yet, or the very next line already is
								// one, nothing is removed and the head is parsed again later.
								if (endI > 0)
									{
										OBD_Replies.removeAll(tmp2_OBD_Replies);
										Collections.sort(tmp_OBD_Replies);
										// Only the byte at characters 5-6 is read as the length,
										// and the digit at character 4 is not part of numB. For
										// 7E8 10 14 49 02 01 ..., 0x14 = 20 bytes, and taking away
										// mode and PID gives (20 - 2) * 2 = 36 hex characters
										// expected in Value.
										int numB = (Integer.parseInt(s.substring(5, 7).toString(), 16) - 2) * 2;
										MPID = s.substring(7, 11);
										ModeS = s.substring(7, 9);
										pidS = s.substring(9, 11);
										Value = s.substring(11, s.length());
										for (int k = 1; k < tmp_OBD_Replies.size(); k++)
											{
												String xTmp = tmp_OBD_Replies.get(k);
												// A continuation frame contributes everything after
												// its 3-character ID and its 2-character sequence
												// byte.
												Value += xTmp.substring(5, xTmp.length());
												s += "-" + xTmp;
											}
										tmp_OBD_Replies.removeAll(tmp_OBD_Replies);
										// Each continuation frame is kept to its end, so Value can
										// be longer than numB. Only a shortfall is rejected.
										if (Value.length() >= numB)
											{
												if (MPID.substring(1, 4).equalsIgnoreCase(cmd2.substring(1, 4)))
													{
														if (ModeS.equalsIgnoreCase("41"))
															CAN11_Mode1_Proc(ECU, pidS, Value);
														else if (ModeS.equalsIgnoreCase("49"))
															CAN11_Mode9_Proc(ECU, pidS, Value);
														else
															{
																logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																logFpw.flush();
															}
														if (OBD_SentCmds.size() > 3)
															OBD_SentCmds.remove(0);
														
													}
												else if (MPID.substring(1, 4).equalsIgnoreCase(cmd1.substring(1, 4)))
													if (ModeS.equalsIgnoreCase("41"))
														CAN11_Mode1_Proc(ECU, pidS, Value);
													else if (ModeS.equalsIgnoreCase("49"))
														CAN11_Mode9_Proc(ECU, pidS, Value);
													else
														{
															logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
															logFpw.flush();
														}
												else if (MPID.substring(1, 4).equalsIgnoreCase(cmd0.substring(1, 4)))
													if (ModeS.equalsIgnoreCase("41"))
														CAN11_Mode1_Proc(ECU, pidS, Value);
													else if (ModeS.equalsIgnoreCase("49"))
														CAN11_Mode9_Proc(ECU, pidS, Value);
													else
														{
															logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
															logFpw.flush();
														}
												else if (!cmd2.trim().equalsIgnoreCase(""))
													{
														int ytmpS = OBD_SentCmds.size();
														if (ytmpS > 3)
															{
																boolean found = false;
																for (int j = 3; j < ytmpS; j++)
																	{
																		if (MPID.substring(1, 4).equalsIgnoreCase(OBD_SentCmds.get(j).substring(1,4)))
																			{
																				found = true;
																				if (ModeS.equalsIgnoreCase("41"))
																					CAN11_Mode1_Proc(ECU, pidS, Value);
																				else if (ModeS.equalsIgnoreCase("49"))
																					CAN11_Mode9_Proc(ECU, pidS, Value);
																				else
																					{
																						logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																						logFpw.flush();
																					}
																				for (int k = j - 3; k >= 0; k--)
																					OBD_SentCmds.remove(k);
																				break;
																			}
																	}
																if (!found)
																	{
																		if (OBD_SentCmds.size() >= SentThreshold)
																			OBD_SentCmds.remove(0);
																		logFpw.println("Response is for a command not sent. Response is: " + s.toString());
																		logFpw.flush();
																	}
															}
														else
															{
																if (OBD_SentCmds.size() >= SentThreshold)
																	OBD_SentCmds.remove(0);
																logFpw.println("Expecting response for cmd: " + cmd0.toString() + "; Found response for cmd: " + MPID.toString());
																logFpw.flush();
															}	
													}
												else
													{
														if (OBD_SentCmds.size() >= SentThreshold)
															OBD_SentCmds.remove(0);
														logFpw.println("cmd2 is empty. So not checking if response is for future command. Response is: " + s.toString());
														logFpw.flush();
													}
											}
										else
											{
												logFpw.println("Unsupported response found: " + s.toString());
												logFpw.println("Value: Expected size=" + Integer.toString(numB) + "; Found size=" + Integer.toString(Value.length()));
												logFpw.flush();
											}
									}
							}
					}
			}
		else if (Reply.startsWith("18") && StripReply.length() > 14)
			{
				CurrProtocol = OBD_protocol_type.CAN29;
				if (M9pids[0] && !M9pids[10] && OBD_ECU_Names.size() == 0) {
					OBD_ECU_IDs.add("10");
					OBD_ECU_Names.add("Engine");
					logFpw.println("Added Engine ECU indirectly as: 10"); logFpw.flush();					
				}
				
				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
							{
								tempBtnStatusOBD.getBackground().clearColorFilter();
								tempBtnStatusOBD.getBackground().setColorFilter(Color.rgb(178, 255, 102), PorterDuff.Mode.MULTIPLY);
							}
					});

				String s = Reply.replaceAll("[\\r\\n\\s]+", "");

				if (CurrProtocol != OBD_protocol_type.CAN29 && !OBD_protocol.equalsIgnoreCase(""))
					{
						logFpw.println("Either current protocol type is not set or it is incorrect. Expected CAN29 Bus. Found: " + OBD_protocol.toString());
						logFpw.flush();
					}


				// The ECU is the last two characters of the 8-character header. For
				// 18DAF11003410D32, ECU is 10 and the frame byte 03 gives numB = (3 - 2) * 2 = 2,
				// with MPID 410D and Value 32.
				String ECU = s.substring(6, 8);
				if (s.substring(8, 9).equalsIgnoreCase("0"))
					{
						// Single Line response
						int numB = (Integer.parseInt(s.substring(8, 10).toString(), 16) - 2) * 2;
						String MPID = s.substring(10, 14);
						String ModeS = s.substring(10, 12);
						String pidS = s.substring(12, 14);
						String Value = s.substring(14, s.length());
						if (Value.length() == numB)
							{
								if (MPID.substring(1, 4).equalsIgnoreCase(cmd2.substring(1, 4)))
									{
										if (ModeS.equalsIgnoreCase("41"))
											CAN11_Mode1_Proc(ECU, pidS, Value);
										else if (ModeS.equalsIgnoreCase("49"))
											CAN11_Mode9_Proc(ECU, pidS, Value);
										else
											{
												logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
												logFpw.flush();
											}
										if (OBD_SentCmds.size() > 3)
											OBD_SentCmds.remove(0);
									}
								else if (MPID.substring(1, 4).equalsIgnoreCase(cmd1.substring(1, 4)))
									if (ModeS.equalsIgnoreCase("41"))
										CAN11_Mode1_Proc(ECU, pidS, Value);
									else if (ModeS.equalsIgnoreCase("49"))
										CAN11_Mode9_Proc(ECU, pidS, Value);
									else
										{
											logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
											logFpw.flush();
										}
								else if (MPID.substring(1, 4).equalsIgnoreCase(cmd0.substring(1, 4)))
									if (ModeS.equalsIgnoreCase("41"))
										CAN11_Mode1_Proc(ECU, pidS, Value);
									else if (ModeS.equalsIgnoreCase("49"))
										CAN11_Mode9_Proc(ECU, pidS, Value);
									else
										{
											logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
											logFpw.flush();
										}
								else if (!cmd2.trim().equalsIgnoreCase(""))
									{
										int tmpS = OBD_SentCmds.size();
										if (tmpS > 3)
											{
												boolean found = false;
												for (int j = 3; j < tmpS; j++)
													{
														if (MPID.substring(1, 4).equalsIgnoreCase(OBD_SentCmds.get(j).substring(1,4)))
															{
																if (ModeS.equalsIgnoreCase("41"))
																	CAN11_Mode1_Proc(ECU, pidS, Value);
																else if (ModeS.equalsIgnoreCase("49"))
																	CAN11_Mode9_Proc(ECU, pidS, Value);
																else
																	{
																		logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																		logFpw.flush();
																	}
																for (int k = j - 3; k >= 0; k--)
																	OBD_SentCmds.remove(k);
																found = true;
																break;
															}
													}
												if (!found)
													{
														if (OBD_SentCmds.size() >= SentThreshold)
															OBD_SentCmds.remove(0);
														logFpw.println("Response is for a command not sent. Response is: " + s.toString());
														logFpw.flush();
													}
											}
										else
											{
												if (OBD_SentCmds.size() >= SentThreshold)
													OBD_SentCmds.remove(0);
												logFpw.println("Expecting response for cmd: " + cmd0.toString() + "; Found response for cmd: " + MPID.toString());
												logFpw.flush();
											}	
									}
								else
									{
										if (OBD_SentCmds.size() >= SentThreshold)
											OBD_SentCmds.remove(0);
										logFpw.println("cmd2 is empty. So not checking if response is for future command. Response is: " + s.toString());
										logFpw.flush();
									}
							}
						else
							{
								logFpw.println("Unsupported response found: " + s.toString());
								logFpw.println("Value: Expected size=" + Integer.toString(numB) + "; Found size=" + Integer.toString(Value.length()));
								logFpw.flush();
							}
						// The head is consumed even when the size check above failed.
						OBD_Replies.remove(0);
					}
				else
					{
						// Multi Line response
						List<String> tmp_OBD_Replies = new ArrayList<String>();
						List<String> tmp2_OBD_Replies = new ArrayList<String>();
						int tmpS = OBD_Replies.size();
						tmp_OBD_Replies.add(s);
						tmp2_OBD_Replies.add(OBD_Replies.get(0));
						String MPID;
						String ModeS;
						String pidS;
						String Value;
						int endI = -1;
						if (tmpS > 1)
							{
								for (int j = 1; j < tmpS; j++)
									{
										String tmpReply = OBD_Replies.get(j);
										String tmp2Reply = OBD_Replies.get(j);
										tmpReply = tmpReply.replaceAll("[\\r\\n\\s]+", "");
										int tmpReplyS = tmpReply.length();
										if (tmpReplyS > 9)
											{										
												if (tmpReply.substring(8, 9).equalsIgnoreCase("0"))
													{
														endI = j - 1;
														break;
													}
												if (ECU.equalsIgnoreCase(tmpReply.substring(6, 8)))
													{
														tmp_OBD_Replies.add(tmpReply);
														tmp2_OBD_Replies.add(tmp2Reply);
													}
											}
									}
								if (endI > 0)
									{
										OBD_Replies.removeAll(tmp2_OBD_Replies);
										Collections.sort(tmp_OBD_Replies);
										// The length byte sits at 10-11, after the frame-type byte
										// at 8-9. For a length of 0x14 (20 bytes), numB is (20 -
										// 2) * 2 = 36.
										int numB = (Integer.parseInt(s.substring(10, 12).toString(), 16) - 2) * 2;
										MPID = s.substring(12, 16);
										ModeS = s.substring(12, 14);
										pidS = s.substring(14, 16);
										Value = s.substring(16, s.length());
										logFpw.println("MPID is: " + MPID.toString() + " Value is: " + Value.toString());
										logFpw.flush();
										for (int k = 1; k < tmp_OBD_Replies.size(); k++)
											{
												String xTmp = tmp_OBD_Replies.get(k);
												// A continuation frame contributes everything after
												// its 8-character header and its 2-character
												// sequence byte.
												Value += xTmp.substring(10, xTmp.length());
												s += "-" + xTmp;
											}
										tmp_OBD_Replies.removeAll(tmp_OBD_Replies);
										if (Value.length() >= numB)
											{
												if (MPID.substring(1, 4).equalsIgnoreCase(cmd2.substring(1, 4)))
													{
														if (ModeS.equalsIgnoreCase("41"))
															CAN11_Mode1_Proc(ECU, pidS, Value);
														else if (ModeS.equalsIgnoreCase("49"))
															CAN11_Mode9_Proc(ECU, pidS, Value);
														else
															{
																logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																logFpw.flush();
															}
														if (OBD_SentCmds.size() > 3)
															OBD_SentCmds.remove(0);
													}
												else if (MPID.substring(1, 4).equalsIgnoreCase(cmd1.substring(1, 4)))
													if (ModeS.equalsIgnoreCase("41"))
														CAN11_Mode1_Proc(ECU, pidS, Value);
													else if (ModeS.equalsIgnoreCase("49"))
														CAN11_Mode9_Proc(ECU, pidS, Value);
													else
														{
															logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
															logFpw.flush();
														}
												else if (MPID.substring(1, 4).equalsIgnoreCase(cmd0.substring(1, 4)))
													if (ModeS.equalsIgnoreCase("41"))
														CAN11_Mode1_Proc(ECU, pidS, Value);
													else if (ModeS.equalsIgnoreCase("49"))
														CAN11_Mode9_Proc(ECU, pidS, Value);
													else
														{
															logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
															logFpw.flush();
														}
												else if (!cmd2.trim().equalsIgnoreCase(""))
													{
														int ytmpS = OBD_SentCmds.size();
														if (ytmpS > 3)
															{
																boolean found = false;
																for (int j = 3; j < ytmpS; j++)
																	{
																		if (MPID.substring(1, 4).equalsIgnoreCase(OBD_SentCmds.get(j).substring(1,4)))
																			{
																				if (ModeS.equalsIgnoreCase("41"))
																					CAN11_Mode1_Proc(ECU, pidS, Value);
																				else if (ModeS.equalsIgnoreCase("49"))
																					CAN11_Mode9_Proc(ECU, pidS, Value);
																				else
																					{
																						logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																						logFpw.flush();
																					}
																				for (int k = j - 3; k >= 0; k--)
																					OBD_SentCmds.remove(k);
																				found = true;
																				break;
																			}
																	}
																if (!found)
																	{
																		if (OBD_SentCmds.size() >= SentThreshold)
																			OBD_SentCmds.remove(0);
																		logFpw.println("Response is for a command not sent. Response is: " + s.toString());
																		logFpw.flush();
																	}
															}
														else
															{
																if (OBD_SentCmds.size() >= SentThreshold)
																	OBD_SentCmds.remove(0);
																logFpw.println("Expecting response for cmd: " + cmd0.toString() + "; Found response for cmd: " + MPID.toString());
																logFpw.flush();
																return;
															}	
													}
												else
													{
														if (OBD_SentCmds.size() >= SentThreshold)
															OBD_SentCmds.remove(0);
														logFpw.println("cmd2 is empty. So not checking if response is for future command. Response is: " + s.toString());
														logFpw.flush();
														return;
													}
											}
										else
											{
												logFpw.println("Unsupported response found: " + s.toString());
												logFpw.println("Value: Expected size=" + Integer.toString(numB) + "; Found size=" + Integer.toString(Value.length()));
												logFpw.flush();
												return;
											}
									}
								else
									{
										logFpw.println("Expecting to find end of multi line reponse by finding next single line response. But not found.");
										logFpw.flush();
										return;
									}
							}
						else
							{
								logFpw.println("Expecting more lines for this multi line command. But not found");
								logFpw.flush();
								return;
							}
					}
			}
		else if (Reply.startsWith("18") || Reply.startsWith("7E") || Reply.startsWith("48") || Reply.startsWith("86"))
			{
				// A known prefix on a line too short for its branch is only logged. It is not
				// removed from OBD_Replies.
				logFpw.println("Incomplete OBD response found: " + Reply.toString());
				logFpw.flush();
			}
		else
			{
				// Unrecognized reply: drop it and, once, queue a full ELM reset and init sequence
				logFpw.println("Unexpected OBD response found: " + Reply.toString());
				logFpw.flush();
				// The guard keeps remove(0) from throwing on an empty queue.
				if (OBD_Replies.size() > 0)
					OBD_Replies.remove(0);
				// At least three sent entries are always kept here.
				if (OBD_SentCmds.size() > 3)
					OBD_SentCmds.remove(0);
				// doELMReset is set here and never cleared in this method, so the reset sequence
				// is queued at most once while the flag stays set.
				if (!doELMReset)
					{
						doELMReset = true;
						numTimesVINCmd = 0;
						// Pending and sent commands are cleared first so the reset runs next, and
						// later replies are not matched against commands sent before it.
						OBD_Cmds.removeAll(OBD_Cmds);
						OBD_SentCmds.removeAll(OBD_SentCmds);
						// Each command ends with a carriage return, which the adapter reads as the
						// end of the command.
						String cmd = "AT Z"; cmd += "\r"; OBD_Cmds.add(cmd);
						logFpw.println("Added AT Z reset command to OBD_Cmds");
						logFpw.flush();
						cmd = "AT E0"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "AT L0"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "AT SP 0"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "AT DP"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "AT H1"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 00"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 42"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 05"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 00"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "09 02"; cmd += "\r"; OBD_Cmds.add(cmd);
						// numTimesVINCmd was reset above and counts the 09 02 requests queued by
						// this sequence.
						numTimesVINCmd++;
						cmd = "01 0D"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "09 00"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 0D"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "09 0A"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 2F"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 0D"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "09 00"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 0D"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "09 04"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "09 06"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "09 08"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 0D"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "09 00"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 0D"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 1C"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 21"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 4E"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 31"; cmd += "\r"; OBD_Cmds.add(cmd);
						// The test flags are cleared while queuing, not when replies arrive, so
						// they read false until the 01 01 and 01 41 replies are processed. The
						// loop bound 11 matches the array length.
						for (int j = 0; j < 11; j++)
							{ TestSupportedDTC[j] = false; TestCompletedDTC[j] = false; }
						cmd = "01 01"; cmd += "\r"; OBD_Cmds.add(cmd);
						for (int j = 0; j < 11; j++)
							{ TestSupportedCycle[j] = false; TestCompletedCycle[j] = false;	}
						cmd = "01 41"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 03"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 05"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 42"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 4D"; cmd += "\r"; OBD_Cmds.add(cmd);

						// One 01 0C request is followed by ten 01 0D requests.
						String Ecmd = "01 0C"; String Scmd = "01 0D"; 
						Ecmd += "\r"; Scmd += "\r";
						OBD_Cmds.add(Ecmd);
						for (int j = 0; j < 10; j++)
							OBD_Cmds.add(Scmd);
						cmd = "AT DP"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 2F"; cmd += "\r"; OBD_Cmds.add(cmd);
					}
			}
	}	
	
}
