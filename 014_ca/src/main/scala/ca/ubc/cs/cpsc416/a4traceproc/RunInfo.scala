/*
 * Immutable value holding one run's clientName, nonce, trailing-zero count, worker count and idx.
 */
package ca.ubc.cs.cpsc416.a4traceproc

final case class RunInfo(clientName : String, nonce : String, numTrailingZeroes: Int, numWorkers: Int, idx: Int) {

  /**
   * Quotes the two string fields but leaves the numeric fields bare.
   */
  override def toString = s"""RunInfo(clientName="$clientName",nonce="$nonce",numTrailingZeroes=$numTrailingZeroes, numWorkers=$numWorkers, idx=$idx)"""
}
