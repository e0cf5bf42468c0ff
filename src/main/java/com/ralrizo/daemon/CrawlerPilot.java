package com.ralrizo.daemon;

/**
 * Simulation: counts down from 5 items. Each item finishes after 11 two-second waits, about 22
 * seconds. At zero it keeps printing every 2 seconds.
 */
public class CrawlerPilot {
	
	public static void loading(int sec) throws InterruptedException {
		for(int i=1; i<=sec; i++) {
			System.out.print(".");
			Thread.sleep(1000);
		}
		
		System.out.println("");
	}

	public static void main(String[] args) throws InterruptedException {
		
		int totalList 		= 5;
		String jarName 		= "jarName";
		int tries;
		
		while(true) {
			System.out.println("총리스트개수 :: " + totalList);
			Thread.sleep(2000);
			
			if(totalList == 0) {
				
			}else {
				System.out.println("크롤링해야하는 JAR명 :: " + jarName + totalList);
				System.out.println("크롤링실행 !! 별도 런타임실행 !! ");
				
				tries = 0;
				
				while(true) {
					System.out.println(jarName + totalList + " 해당 JAR 상태값 확인");
					
					if(tries > 10) {
						System.out.println(jarName + totalList +"해당 JAR 크롤링 완료");
						totalList -- ;
						break;
					}
					Thread.sleep(2000);
					tries ++ ;
				}
				
			}
		}
		
	}

}
