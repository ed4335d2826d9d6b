package com.example.hotline81_pwc.model.persistence.pojo;

/**
 * The "status" object of the login answer: IsSuccess and Description.
 */
public class Status extends BaseResponseInfo {
}
