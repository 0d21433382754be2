/*
 * Holds the AWS access key pair for reaching DynamoDB, and prints the secret key only as asterisks
 * in toString so logging the config never shows it.
 */
package org.example.config;

/**
 * The target.credentials section: the AWS access key pair used to reach DynamoDB.
 */
public class Credentials {
    private String accessKeyId;
    private String secretAccessKey;

    public String getAccessKeyId() { return accessKeyId; }
    public void setAccessKeyId(String accessKeyId) { this.accessKeyId = accessKeyId; }
    public String getSecretAccessKey() { return secretAccessKey; }
    public void setSecretAccessKey(String secretAccessKey) { this.secretAccessKey = secretAccessKey; }

    @Override
    public String toString() {
        return "Credentials{" +
                "accessKeyId='" + accessKeyId + '\'' +
                ", secretAccessKey='******'" +
                '}';
    }
}
