package argo.common.compress.archive;

import java.io.File;

import org.apache.commons.compress.archivers.ArchiveOutputStream;

/**
 * Archive operations over Commons Compress streams. Both archive methods return the archive file,
 * and unarchive returns the extracted files. What option strings and file mode values mean is left
 * to each implementation.
 */
public interface Archive {
	/**
	 * 지정된 옵션을 반영하여 대상 파일을 아카이브한다.
	 * 
	 * @param filename
	 *            아카이브할 대상 파일명
	 * @param arcive
	 *            아카이브 대상 파일명
	 * @param option
	 *            아카이브 옵션
	 */
	public File archive(File filename, File arcive, String option);

	/**
	 * 아카이브 기능 메인
	 * 
	 * @param out
	 *            출력 스트림
	 * @param f
	 *            대상파일(directory)
	 * @param entryName
	 *            엔트리명
	 */
	public void addFileToArchive(ArchiveOutputStream out, File f,
			String entryName);

	/**
	 * 지정된 옵션을 반영하여 지정된 파일군 전체를 아카이브한다.
	 * 
	 * @param files
	 *            아카이브할 파일 군
	 * @param arcive
	 *            아카이브 대상 파일명
	 * @param option
	 *            아카이브 옵션
	 */
	public File archive(File[] files, File arcive, String option);

	/**
	 * 지정된 옵션을 반영하여 대상 파일을 언아카이브한다.
	 * 
	 * @param filename
	 *            언아카이브할 대상 파일명
	 * @param unarcive
	 *            언아카이브 대상 파일명(directory 지정)
	 * @param option
	 *            언아카이브 옵션
	 */
	public File[] unarchive(File filename, File unarcive, String option);
	
	/**
	 * Set Archive File Mode.
	 * 
	 * @param type
	 */
	public void setFileMode(int type);

	/**
	 * Get Archive File Mode.
	 */
	public int getFileMode();
}
