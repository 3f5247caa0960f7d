package com.qualezo.treatmentsystem.bean;

/** The same list of patients as the return-visit patients. */
public class TransferPatient extends ReturnPatient {
}
