package com.zenlavo.pollingsdk.rmodel;

/**
 * Upload state of an answer set. The upload sends the answer set with every batch of answers, so
 * nothing is kept about it yet; the class fills the answer-set slot of a network-state record.
 */
public class NAnswerSet {
}
