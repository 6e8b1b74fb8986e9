package com.inmobi.phoenix.terminationcodes;

/**
 * Stand-in for the Phoenix framework's TerminationCode (in-house, served by no registry): why a request was ended.
 * INCRRE: the crypto repository could not sign the request's urls.
 */
public enum TerminationCode {
  INCRRE
}
